/*
 * A dialog that shows the progress of one file operation, identified by the id and type passed in
 * its arguments. It has two layouts. The simple layout shows an indicator with a preparing or
 * status message. The detailed layout shows a progress bar, a status line, a transfer rate and
 * processed and total sizes in megabytes. The updateProgress calls always store their values in
 * fields and write to views only when those exist. So updates that arrive before onCreateDialog
 * are applied by initView, and the same fields are saved and restored across recreation. Cancel
 * asks the host to cancel the operation; Minimize or cancelling the dialog asks it to minimize.
 * Any pause other than a configuration change dismisses the dialog.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.operation.FileOperationProtocol;
import com.garlevia.filewrangler.util.FileSizeUtil;

public class FileOperationProgressDialog extends DialogFragment implements FileOperationProtocol {
    /**
     * These keys serve both the argument bundle and the saved-state bundle.
     */
    private static String OPERATION_TYPE = "operationType";
    private static String OPERATION_ID = "operationid";

    private static String TRANSFER_RATE = "transferRate";
    private static String PROCESSED_KILOBYTES = "processedKilobytes";
    private static String MAX_KILOBYTES = "maxKilobytes";
    private static String NODE_NAME = "nodeName";
    private static String SHOW_SIMPLE_DIALOG = "showSimpleDialog";

    private FileOperationDialogListener callBack;

    private TextView detailedStatusView;
    private ProgressBar progressBarView;

    private View simpleDialogLayout;
    private View detailedDialogLayout;

    private TextView transferRateView;
    private TextView progressFractionView;
    private TextView simpleStatusView;

    /**
     * Read from the arguments on every onCreate and sent back in every callback to the host.
     */
    private int operationId;
    private int operationType;

    private float transferRate;
    private int processedKilobytes;
    private int maxKiloBytes;
    private String currentNodeName;
    /**
     * Starts in simple mode until a detailed update or a restored state changes it.
     */
    private boolean showSimpleDialog = true;

    public static FileOperationProgressDialog newInstance(int operationId, int operationType) {
        FileOperationProgressDialog dialog = new FileOperationProgressDialog();
        Bundle args = new Bundle();

        args.putInt(OPERATION_TYPE, operationType);
        args.putInt(OPERATION_ID, operationId);
        dialog.setArguments(args);

        return dialog;
    }

    public int getOperationId() {
        return operationId;
    }

    /**
     * Updates the current progress of this {@link FileOperationProgressDialog}.  If this method is
     * called with only a {@link String} parameter then this dialog will become small and only a
     * progress indicator and a message will be shown.
     *
     * @param nodeName A string to represent the name of a node that is in the middle of an operation.
     */
    public void updateProgress(String nodeName) {
        setShowSimpleDialog(true);
        setCurrentNodeName(nodeName, false);
    }

    /**
     * The mode is switched first, so the node name goes to the detailed status view. A null
     * transferRate keeps the last rate shown.
     */
    public void updateProgress(String nodeName, int processedKilobytes, int maxKilobytes, Float transferRate) {
        setShowSimpleDialog(false);
        setCurrentNodeName(nodeName, false);
        setProgress(processedKilobytes, maxKilobytes, false);

        if (transferRate != null) {
            setTransferRate(transferRate, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callBack = (FileOperationDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileOperationListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // On a rotation or other configuration change the dialog is kept, so its saved progress is
        // restored. Any other pause closes it.
        boolean isConfigurationChange = getActivity().isChangingConfigurations();

        if(!isConfigurationChange) {
            dismiss();
        }
    }

    private void setShowSimpleDialog(boolean show) {
        showSimpleDialog = show;

        // Hide and show the appropriate layouts if this dialog switched states.
        if (!show) {
            // The null checks let the mode be recorded before the views are inflated. Visibility
            // is changed only when it differs.
            if ((simpleDialogLayout != null) && (simpleDialogLayout.getVisibility() != View.GONE)) {
                simpleDialogLayout.setVisibility(View.GONE);
            }

            if ((detailedDialogLayout != null) && (detailedDialogLayout.getVisibility() != View.VISIBLE)) {
                detailedDialogLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if ((detailedDialogLayout != null) && (detailedDialogLayout.getVisibility() != View.GONE)) {
                detailedDialogLayout.setVisibility(View.GONE);
            }

            if ((simpleDialogLayout != null) && (simpleDialogLayout.getVisibility() != View.VISIBLE)) {
                simpleDialogLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        operationId = getArguments().getInt(OPERATION_ID);
        operationType = getArguments().getInt(OPERATION_TYPE);

        // Restores what onSaveInstanceState wrote, so the rebuilt dialog resumes in the same mode
        // with the same figures.
        if (savedInstanceState != null) {
            processedKilobytes = savedInstanceState.getInt(PROCESSED_KILOBYTES);
            maxKiloBytes = savedInstanceState.getInt(MAX_KILOBYTES);
            showSimpleDialog = savedInstanceState.getBoolean(SHOW_SIMPLE_DIALOG);
            currentNodeName = savedInstanceState.getString(NODE_NAME);
            transferRate = savedInstanceState.getFloat(TRANSFER_RATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(NODE_NAME, currentNodeName);
        outState.putInt(PROCESSED_KILOBYTES, processedKilobytes);
        outState.putInt(MAX_KILOBYTES, maxKiloBytes);
        outState.putFloat(TRANSFER_RATE, transferRate);
        outState.putBoolean(SHOW_SIMPLE_DIALOG, showSimpleDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Must run before initView, which reads simpleDialogLayout and detailedDialogLayout
        // without null checks.
        View dialogView = createContentView();
        initView();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onCancelOperation(operationId);
                    }
                })
                .setPositiveButton(R.string.minimize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onMinimizeOperation(operationId);
                    }
                })
                .setView(dialogView)
                .setTitle(getTitle())
                .create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Back or other cancelling of the dialog minimizes the operation rather than stopping it.
        callBack.onMinimizeOperation(operationId);
    }

    private View createContentView() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.file_operation_progress_dialog, null);

        detailedStatusView = (TextView) dialogView.findViewById(R.id.progress_message);
        progressBarView = (ProgressBar) dialogView.findViewById(R.id.progress_bar);

        simpleDialogLayout = dialogView.findViewById(R.id.preparing);
        detailedDialogLayout = dialogView.findViewById(R.id.progress);

        transferRateView = (TextView) dialogView.findViewById(R.id.left_progress_status);
        progressFractionView = (TextView) dialogView.findViewById(R.id.right_progress_status);

        simpleStatusView = (TextView) dialogView.findViewById(R.id.preparing_message);

        return dialogView;
    }

    private void initView() {
        if (!showSimpleDialog) {
            simpleDialogLayout.setVisibility(View.GONE);
            detailedDialogLayout.setVisibility(View.VISIBLE);

            // The fields already hold these values, so the calls are forced; the unforced setters
            // would return early and leave the views blank.
            setProgress(processedKilobytes, maxKiloBytes, true);
            setTransferRate(transferRate, true);
        }

        // The mode is applied before the name, so the forced name update writes to the status view
        // of that mode.
        setShowSimpleDialog(showSimpleDialog);
        setCurrentNodeName(currentNodeName, true);
    }

    private void setTransferRate(float newTransferRate, boolean forceUpdate) {
        // Skips identical rates unless forced; the new rate is stored even when no view exists
        // yet.
        if (!forceUpdate && this.transferRate == newTransferRate) {
            return;
        }

        transferRate = newTransferRate;

        if (transferRateView != null) {
            transferRateView.setText(getString(R.string.file_operation_transfer_rate, newTransferRate));
        }
    }

    private void setProgress(int processedKilobytes, int maxKiloBytes, boolean forceUpdate) {
        boolean shouldUpdateFraction = false;

        // Progress and maximum are compared with the stored fields separately. The fraction text
        // is rebuilt when either changes or when forced.
        if (forceUpdate || this.processedKilobytes != processedKilobytes) {
            this.processedKilobytes = processedKilobytes;
            if (progressBarView != null) {
                progressBarView.setProgress(processedKilobytes);
            }

            shouldUpdateFraction = true;
        }

        if (forceUpdate || this.maxKiloBytes != maxKiloBytes) {
            this.maxKiloBytes = maxKiloBytes;

            if (progressBarView != null) {
                progressBarView.setMax(maxKiloBytes);
            }

            shouldUpdateFraction = true;
        }

        if ((progressFractionView != null) && (forceUpdate || shouldUpdateFraction)) {
            // The kilobyte count is widened to long before multiplying by 1024. For example,
            // 3,000,000 KB is 3,072,000,000 bytes, which is above Integer.MAX_VALUE. The int cast
            // then drops any fraction of a megabyte.
            int currentValue = (int)FileSizeUtil.getFileSizeInUnitType(processedKilobytes * 1024L,
                    FileSizeUtil.UNIT_TYPE.MEGABYTE);
            int maxValue = (int)FileSizeUtil.getFileSizeInUnitType(maxKiloBytes * 1024L,
                    FileSizeUtil.UNIT_TYPE.MEGABYTE);

            progressFractionView.setText(getString(R.string.file_operation_transfered_bytes, currentValue, maxValue));
        }
    }

    private void setCurrentNodeName(String nodeName, boolean forceUpdate) {
        // Compares references, not text, so a different String instance with the same name still
        // refreshes the message. Each refresh also reapplies the stored progress to the bar.
        if (forceUpdate || (currentNodeName != nodeName)) {
            currentNodeName = nodeName;
            updateStatusMessage();

            if (progressBarView != null) {
                progressBarView.setProgress(processedKilobytes);
            }
        }
    }

    /**
     * Updates the correct status view for the current state of this dialog.
     */
    private void updateStatusMessage() {
        if (showSimpleDialog && (simpleStatusView != null)) {
            simpleStatusView.setText(getStatusMessage());
        } else if (!showSimpleDialog && (detailedStatusView != null)){
            detailedStatusView.setText(getStatusMessage());
        }
    }

    private String getStatusMessage() {
        // A null node name means nothing has been reported yet, so the preparing message for the
        // operation type is shown.
        String message = currentNodeName == null ? getPreparingMessage() : getOperationMessage();

        return message;
    }

    private String getTitle() {
        // Kept when the operation type matches none of the cases below.
        String title = "File operation progress";

        switch (operationType) {
            case COPY_OPERATION_CODE:
                title = getString(R.string.file_operation_copying_title);
                break;
            case MOVE_OPERATION_CODE:
                title = getString(R.string.file_operation_moving_title);
                break;
            case DELETE_OPERATION_CODE:
                title = getString(R.string.file_operation_deleting_title);
                break;
            case RENAME_OPERATION_CODE:
                title = getString(R.string.file_operation_renaming_title);
                break;
            case NEW_FOLDER_OPERATION_CODE:
                title = getString(R.string.file_operation_creating_folder_title);
                break;
            case TAR_COMPRESS_OPERATION_CODE:
                title = getString(R.string.file_operation_tar_compress_title);
                break;
            case ZIP_COMPRESS_OPERATION_CODE:
                title = getString(R.string.file_operation_zip_compress_title);
                break;
            case EXTRACT_OPERATION_CODE:
                title = getString(R.string.file_operation_extracting_title);
                break;
        }

        return title;
    }

    private String getPreparingMessage() {
        String message = "Preparing";

        switch (operationType) {
            case COPY_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_copy);
                break;
            case MOVE_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_move);
                break;
            case DELETE_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_delete);
                break;
            case RENAME_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_rename);
                break;
            case NEW_FOLDER_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_new_folder);
                break;
            case TAR_COMPRESS_OPERATION_CODE:
            // Tar and zip compression share one preparing message.
            case ZIP_COMPRESS_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_compress);
                break;
            case EXTRACT_OPERATION_CODE:
                message = getString(R.string.file_operation_preparing_extract);
                break;
        }

        return message;
    }

    private String getOperationMessage() {
        // An unknown operation type shows just the node name, with no verb.
        String message = currentNodeName;

        switch (operationType) {
            case COPY_OPERATION_CODE:
                message = getString(R.string.file_operation_copying, currentNodeName);
                break;
            case MOVE_OPERATION_CODE:
                message = getString(R.string.file_operation_moving, currentNodeName);
                break;
            case DELETE_OPERATION_CODE:
                message = getString(R.string.file_operation_deleting, currentNodeName);
                break;
            case RENAME_OPERATION_CODE:
                message = getString(R.string.file_operation_renaming, currentNodeName);
                break;
            case NEW_FOLDER_OPERATION_CODE:
                message = getString(R.string.file_operation_creating, currentNodeName);
                break;
            case TAR_COMPRESS_OPERATION_CODE:
            case ZIP_COMPRESS_OPERATION_CODE:
                message = getString(R.string.file_operation_compress, currentNodeName);
                break;
            case EXTRACT_OPERATION_CODE:
                message = getString(R.string.file_operation_extracting, currentNodeName);
                break;
        }

        return message;
    }
}
