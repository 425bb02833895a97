/*
 * Orders FileModel rows for a file list by one of four keys: name, size, date or type. Every
 * comparator first calls compareNodeTypes, which puts the up-directory entry first and directories
 * before files. Only rows of the same kind go on to the chosen key. Ties on size, date or type
 * then fall back to a case-insensitive name compare. compareInts and compareLongs flip the usual
 * sign, so larger values sort first.
 */
package com.garlevia.filewrangler.model;

import com.garlevia.filewrangler.file.File;

import java.util.Comparator;

public class FileModelComparators {

    public static Comparator<FileModel> getNodeNameComparator() {
        return new Comparator<FileModel>(){
            @Override
            public int compare(FileModel leftModel, FileModel rightModel) {
                File lhs = leftModel.getNode(),
                        rhs = rightModel.getNode();
                int nodeCompared;

                int nodeTypeCompare = compareNodeTypes(leftModel, rightModel);

                if(nodeTypeCompare != 0){
                    nodeCompared = nodeTypeCompare;
                }else{
                    // Case is ignored, so "apple" sorts before "Banana" and "Banana" before
                    // "cherry".
                    nodeCompared = lhs.getName().compareToIgnoreCase(rhs.getName());
                }

                return nodeCompared;
            }
        };
    }

    public static Comparator<FileModel> getNodeSizeComparator() {
        return new Comparator<FileModel>(){
            @Override
            public int compare(FileModel leftModel, FileModel rightModel) {
                File lhs = leftModel.getNode(),
                        rhs = rightModel.getNode();
                int nodeCompared;

                int nodeTypeCompare = compareNodeTypes(leftModel, rightModel);

                if(nodeTypeCompare != 0){
                    nodeCompared = nodeTypeCompare;
                }else{
                    // compareNodeTypes returned 0, so both rows are directories or both are files.
                    // Directories are ranked by how many files they hold and files by byte size.
                    // For example, 10 files against 3 gives compareInts(10, 3) = -1, so the fuller
                    // directory comes first. Only equal counts or sizes reach the name compare.
                    if(lhs.isDirectory()){
                        int lhsFileCount = lhs.getFileCount(),
                                rhsFileCount = rhs.getFileCount();

                        nodeCompared = compareInts(lhsFileCount, rhsFileCount);

                        if(nodeCompared != 0){
                            return nodeCompared;
                        }
                    }else{
                        long lhsSize = lhs.getSizeInBytes(),
                             rhSize = rhs.getSizeInBytes();

                        nodeCompared = compareLongs(lhsSize, rhSize);

                        if(nodeCompared != 0){
                            return nodeCompared;
                        }
                    }

                    nodeCompared = lhs.getName().compareToIgnoreCase(rhs.getName());
                }

                return nodeCompared;
            }
        };
    }

    public static Comparator<FileModel> getNodeDateComparator() {
        return new Comparator<FileModel>(){
            @Override
            public int compare(FileModel leftModel, FileModel rightModel) {
                File lhs = leftModel.getNode(),
                        rhs = rightModel.getNode();
                int nodeCompared;

                int nodeTypeCompare = compareNodeTypes(leftModel, rightModel);

                if(nodeTypeCompare != 0){
                    nodeCompared = nodeTypeCompare;
                }else{
                    // Newest first. If the right row was modified later, the result is 1 and the
                    // left row moves after it. Equal times go to the name compare.
                    if(rhs.getLastModified() != lhs.getLastModified()){
                        if(rhs.getLastModified() > lhs.getLastModified()) {
                            nodeCompared = 1;
                        }else{
                            nodeCompared = -1;
                        }

                    }else{
                        nodeCompared = lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                }

                return nodeCompared;
            }
        };
    }

    public static Comparator<FileModel> getNodeTypeComparator() {
        return new Comparator<FileModel>(){
            @Override
            public int compare(FileModel leftModel, FileModel rightModel) {
                File lhs = leftModel.getNode(),
                        rhs = rightModel.getNode();
                int nodeCompared;

                int nodeTypeCompare = compareNodeTypes(leftModel, rightModel);

                if(nodeTypeCompare != 0){
                    nodeCompared = nodeTypeCompare;
                }else {
                    // Only files compare by extension, lowercased and with an empty one read as
                    // "unknown". Directories go straight to the name compare. For example, "b.PDF"
                    // against "a.txt" compares "pdf" with "txt", so b.PDF sorts first.
                    if (!lhs.isDirectory()) {
                        String rightName = getType(rhs);
                        String leftName = getType(lhs);
                        int extensionCompare = leftName.compareTo(rightName);

                        if (extensionCompare != 0) {
                            nodeCompared = extensionCompare;
                            return nodeCompared;
                        }
                    }

                    nodeCompared = lhs.getName().compareToIgnoreCase(rhs.getName());
                }
                return nodeCompared;
            }
        };
    }

    /**
     * Returns -1 when the left row must come first, 1 when the right row must, and 0 when both are
     * of the same kind so the caller's key decides. A left directory that is the up entry gives
     * -1. A directory beats a file. A right-hand up entry beats a plain directory on the left. A
     * file on the left loses to any directory on the right.
     */
    private static int compareNodeTypes(FileModel lhs, FileModel rhs){
        int nodeCompared = -1; // both nodes are null.
        if(lhs != null || rhs != null) {
            if (lhs.isDirectory()) { // left node is directory.
                if (lhs.isUpNode()) {
                    nodeCompared = -1; // left node is on the way up.
                } else if (rhs.isDirectory()) { // both nodes are directory.
                    nodeCompared = rhs.isUpNode() ? 1 : 0;
                } else {// right node is not a directory.
                    nodeCompared = -1;
                }
            } else {// left node is not directory.
                nodeCompared = rhs.isDirectory() ? 1 : 0;
            }
        }
        return nodeCompared;
    }

    /**
     * Compares two ints
     *
     * @param x the first int.
     * @param y the second int.
     *
     * @return <code>0</code> if they are equal, <code>-1</code> if the first
     *         is greater than the second, or <code>1</code> if the first is less
     *         than the second.
     */
    private static int compareInts(int x, int y) {
        // With arguments passed as (left, right), this yields the descending order the size
        // comparator uses: compareInts(7, 2) gives -1.
        return (x == y ? 0 : (x > y ? -1 : 1));
    }


    /**
     * Compares two longs
     *
     * @param x the first long.
     * @param y the second long.
     *
     * @return <code>0</code> if they are equal, <code>-1</code> if the first
     *         is greater than the second, or <code>1</code> if the first is less
     *         than the second.
     */
    private static int compareLongs(long x, long y) {
        return (x == y ? 0 : (x > y ? -1 : 1));
    }

    /**
     * Lowercasing makes the extension compare ignore case. "unknown" then sorts alphabetically
     * among the real extensions.
     */
    private static String getType(File node){
        String extension = node.getExtension().toLowerCase();
        if (extension == null || extension.isEmpty()) {
            extension = "unknown";
        }
        return extension;
    }
}
