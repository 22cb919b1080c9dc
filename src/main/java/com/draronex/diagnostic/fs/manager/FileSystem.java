package com.draronex.diagnostic.fs.manager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * File system
 * The storage browser's operations on the directory it is made for.
 */
public class FileSystem {
    private static final String TAG = "FileSystem";

    /**
     * A diagnostic package's version directory, for example "V1.00"
     */
    private static final Pattern VERSION_DIR = Pattern.compile("[Vv]\\d+(\\.\\d+)*");

    private final File root;

    public FileSystem(String root) {
        this.root = new File(root);
    }

    /**
     * @return the nodes in the directory (with their children when recursive), null when it is
     * not a directory
     */
    public iNode[] listNodes(boolean recursive) {
        return listNodes(root, recursive);
    }

    private static iNode[] listNodes(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        iNode[] nodes = new iNode[files.length];
        for (int i = 0; i < files.length; i++) {
            nodes[i] = iNode.of(files[i]);
            if (recursive && nodes[i].directory) {
                nodes[i].children = listNodes(files[i], true);
            }
        }
        return nodes;
    }

    /**
     * Creates a file or a directory, with the missing parent directories.
     *
     * @return true when the node exists afterwards as the kind asked for
     */
    public boolean createNode(String path, boolean isFile) throws IOException {
        File node = new File(path);
        if (!isFile) {
            return node.mkdirs() || node.isDirectory();
        }
        File parent = node.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        return node.createNewFile() || node.isFile();
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public boolean removeNode(String path) {
        File node = new File(path);
        return node.exists() && delete(node);
    }

    private static boolean delete(File node) {
        File[] children = node.isDirectory() ? node.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return node.delete();
    }

    /**
     * Copies a file or a directory tree. When toPath is an existing directory the node is copied
     * into it under its own name, else to toPath itself.
     */
    public boolean copyNode(String fromPath, String toPath) throws IOException {
        File from = new File(fromPath);
        if (!from.exists()) {
            return false;
        }
        File to = new File(toPath);
        if (to.isDirectory()) {
            to = new File(to, from.getName());
        }
        if (to.getCanonicalPath().equals(from.getCanonicalPath())
                || to.getCanonicalPath().startsWith(from.getCanonicalPath() + File.separator)) {
            Log.e(TAG, "cannot copy " + fromPath + " into itself");
            return false;
        }
        copy(from, to);
        return true;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Finds the diagnostic package ids in a file or directory
     * The ids of the diagnostic packages a node holds: each package directory (one that has a
     * version directory such as "V1.00") at or below the node, and the package directory the node
     * lies in, looking up no further than appsRoot. The id is the package directory's name.
     */
    public List<String> formFileDirFindPackageID(String appsRoot, String path) {
        List<String> ids = new ArrayList<>();
        File node = new File(path);
        findPackages(node, ids);
        File rootDir = new File(appsRoot);
        for (File parent = node.getParentFile(); parent != null && !parent.equals(rootDir); parent = parent.getParentFile()) {
            if (isPackageDir(parent)) {
                if (!ids.contains(parent.getName())) {
                    ids.add(parent.getName());
                }
                break;
            }
        }
        return ids;
    }

    private static void findPackages(File dir, List<String> ids) {
        if (!dir.isDirectory()) {
            return;
        }
        if (isPackageDir(dir)) {
            if (!ids.contains(dir.getName())) {
                ids.add(dir.getName());
            }
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                findPackages(child, ids);
            }
        }
    }

    private static boolean isPackageDir(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (child.isDirectory() && VERSION_DIR.matcher(child.getName()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts nodes: directories first, then by name ignoring case; children are sorted too.
     */
    public static class iNodeSorter {
        private static final Comparator<iNode> COMPARATOR = new Comparator<iNode>() {
            @Override
            public int compare(iNode a, iNode b) {
                if (a.directory != b.directory) {
                    return a.directory ? -1 : 1;
                }
                return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
            }
        };

        public static iNode[] sort(iNode[] nodes) {
            Arrays.sort(nodes, COMPARATOR);
            for (iNode node : nodes) {
                if (node.children != null) {
                    sort(node.children);
                }
            }
            return nodes;
        }
    }
}
