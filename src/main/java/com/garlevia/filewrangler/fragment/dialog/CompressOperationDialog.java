/*
 * A dialog that asks for an archive name and a format (zip or tar.gz) and then starts compressing
 * the given paths into the target directory. The arguments carry the paths, the target and a base
 * name. The first shown name is that base plus the chosen extension, passed through
 * FileUtils.getUniqueFileName, with the base-name part preselected. Switching format swaps the
 * extension on the typed name. On confirm, the name counts as valid only if getUniqueFileName
 * returns it unchanged. A valid name dismisses the dialog and calls the hosting activity's zip or
 * tar.gz start method. The typed text and the checked radio id survive recreation through the
 * saved state.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.operation.FileOperationProtocol;
import com.garlevia.filewrangler.util.FileUtils;

import java.util.ArrayList;

public class CompressOperationDialog extends DialogFragment implements FileOperationProtocol, RadioGroup.OnCheckedChangeListener {
    private static final String ARCHIVE_SELECTION = "archive";
    private static final String TARGET_PATH_DATA = "targetPath";
    private static final String FILE_PATHS_DATA = "filePaths";
    private static final String DEFAULT_INPUT = "defaultInput";
    private static final String USER_INPUT = "userInput";
    private static final String TARGZ_EXTENSION = ".tar.gz";
    private static final String ZIP_EXTENSION = ".zip";

    private FileOperationDialogListener callback;

    private EditText userInputView;
    private RadioGroup archiveRadioGroup;

    /**
     * Radio id of the current format, which also decides the extension; zip until a saved state or
     * a radio change replaces it.
     */
    private int archiveId = R.id.radio_zip;
    /**
     * Non-null only after recreation; it then takes the place of the computed default name.
     */
    private String savedUserInput;
    private String targetUri;

    public static CompressOperationDialog newInstance(ArrayList<String> filePaths, String targetPath, String defaultInput) {
        CompressOperationDialog dialog = new CompressOperationDialog();
        Bundle args = new Bundle();

        args.putStringArrayList(FILE_PATHS_DATA, filePaths);
        args.putString(TARGET_PATH_DATA, targetPath);
        args.putString(DEFAULT_INPUT, defaultInput);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both views come from onCreateDialog, so this relies on the dialog having been built.
        outState.putString(USER_INPUT, userInputView.getText().toString());
        outState.putInt(ARCHIVE_SELECTION, archiveRadioGroup.getCheckedRadioButtonId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateDialog, so the restored format and text are in place when the views
        // are built.
        if (savedInstanceState != null) {
            savedUserInput = savedInstanceState.getString(USER_INPUT);
            archiveId = savedInstanceState.getInt(ARCHIVE_SELECTION, R.id.radio_zip);
        }

        targetUri = getArguments().getString(TARGET_PATH_DATA);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The hosting activity must implement FileOperationDialogListener, or attaching fails
            // at once.
            callback = (FileOperationDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NodeRenameDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.compress_operation_dialog, null);
        userInputView = (EditText) view.findViewById(R.id.archive_name);
        archiveRadioGroup = (RadioGroup) view.findViewById(R.id.radio_archive_group);
        // The radio is checked before the listener is attached, so restoring the format does not
        // run onCheckedChanged and rewrite the name.
        archiveRadioGroup.check(archiveId);
        archiveRadioGroup.setOnCheckedChangeListener(this);

        String extension = getArchiveExtension(archiveId);
        String userInput = savedUserInput != null ? savedUserInput :
                FileUtils.getUniqueFileName(targetUri, getArguments().getString(DEFAULT_INPUT) + extension);

        userInputView.setText(userInput);
        // Selects only the part before the extension. For example, "photos.zip" selects 0 to 6
        // ("photos"). If the extension is absent or the text starts with it, the whole text is
        // selected on focus instead.
        Integer endOfFileNameIndex = getIndexOfExtension(userInput, extension);
        if (endOfFileNameIndex == null) {
            userInputView.setSelectAllOnFocus(true);
        } else {
            userInputView.setSelectAllOnFocus(false);
            userInputView.setSelection(0, endOfFileNameIndex);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.compress)
                .setIcon(R.drawable.fw_filezip_light)
                .setView(view)
                .setPositiveButton(R.string.compress, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard open so the name can be edited at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog) getDialog();

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Setting the click listener directly on the button replaces AlertDialog's automatic
        // dismiss. A rejected name therefore leaves the dialog open with a corrected suggestion.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String archiveName = userInputView.getText().toString();

                if (!validateInput(archiveName)) {
                    showInvalidInputToast(archiveName);
                    setUniqueInput(archiveName);
                    return;
                }

                // Dismissed before the callback, so the operation starts with the dialog already
                // closing.
                dismiss();

                ArrayList<String> filePaths = getArguments().getStringArrayList(FILE_PATHS_DATA);

                if (archiveId == R.id.radio_zip) {
                    callback.startZipCompressOperation(filePaths, targetUri, archiveName);
                } else {
                    callback.startTarGzCompressOperation(filePaths, targetUri, archiveName);
                }
            }
        });
    }

    private String getArchiveExtension(int id) {
        return id == R.id.radio_zip ? ZIP_EXTENSION : TARGZ_EXTENSION;
    }

    /**
     * Returns the last index of the extension, or null when it is missing or sits at index 0. At
     * index 0 there would be no name left to keep.
     */
    private Integer getIndexOfExtension(String text, String extension) {
        Integer endOfFileNameIndex = null;

        if (text.contains(extension)) {
            int index = text.lastIndexOf(extension);

            if (index != 0) {
                endOfFileNameIndex = index;
            }
        }

        return endOfFileNameIndex;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String userInput = userInputView.getText().toString();
        // archiveId still holds the previous format here, which is why it is only updated at the
        // end. For example, "photos.zip" switched to tar.gz loses ".zip" at index 6 and becomes
        // "photos.tar.gz" before the uniqueness check.
        Integer endIndex = getIndexOfExtension(userInput, getArchiveExtension(archiveId));

        if (endIndex != null) {
            userInput = userInput.substring(0, endIndex);
        }
        userInput += getArchiveExtension(checkedId);

        setUniqueInput(userInput);
        archiveId = checkedId;
    }

    private void setUniqueInput(String userInput) {
        userInputView.setText(FileUtils.getUniqueFileName(targetUri, userInput));
    }

    private boolean validateInput(String userInput) {
        // True only when getUniqueFileName gives back exactly the same string for the target
        // directory.
        return userInput.equals(FileUtils.getUniqueFileName(targetUri, userInput));
    }

    private void showInvalidInputToast(String input) {
        Toast.makeText(getActivity(), getString(R.string.archive_exists_message, input), Toast.LENGTH_SHORT).show();
    }
}
