package com.draledex.module_features_base.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Helper for files under sourceDirectory. Paths are built by plain concatenation of
 * sourceDirectory, the normalized directory and the file name, so sourceDirectory is expected
 * without a trailing slash.
 */
public class AndroidFile {

    public static final String TAG = "AndroidFile";
    private final String sourceDirectory;
    /**
     * Returns true after showing a dialog when storage is neither mounted nor mounted read-only.
     * Otherwise it returns false and shows nothing.
     */
    static public boolean laucnchDialogMediaNotMounted(Context context) {
        String storageStat = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageStat) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageStat)) {
            return false;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Espace de stockage indisponible");
            builder.setMessage("Monter votre espace de stockage sur pc peux provoquer cette erreur.");
            AlertDialog alert = builder.create();
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Fermer", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
            return true;
        }
    }

    public AndroidFile(String sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    /**
     * Ajoute un fichier.
     *
     * @param nomFile nom du fichier à créer
     * @param nomDir  nom du repertoire source du fichier
     */
    public void addFile(String nomFile, String nomDir) {
        nomDir = verifDirName(nomDir);

        File f = getFile(nomFile, nomDir);
        try {
            // The parent directory is not created here. If it is missing, createNewFile throws and
            // the exception is only printed.
            f.createNewFile();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ajoute un fichier avec contenu.
     *
     * @param nomFile nom du fichier à créer
     * @param nomDir  nom du repertoire source du fichier
     * @param contenu contenu du fichier à créer
     */
    public void addFile(String nomFile, String nomDir, byte contenu[]) {
        nomDir = verifDirName(nomDir);

        File f = getFile(nomFile, nomDir);

        try {
            // An existing file is overwritten from its start. Errors are printed, not reported to
            // the caller, and the streams are closed either way.
            f.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(f);
                 DataOutputStream dos = new DataOutputStream(fos)) {
                dos.write(contenu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ajoute un repertoire sous le repertoire source.
     *
     * @param nomDir nom du repertoire à créer
     */
    private void addDir(String nomDir) {
        nomDir = verifDirName(nomDir);
        // mkdir creates a single level, so the parent must already exist.
        getDir(nomDir).mkdir();
    }

    /**
     * Supprime un fichier.
     *
     * @param nomFile nom de fichier à supprimer
     * @param nomDir  nom du repertoire source du fichier
     * @return si la suppression a bien eu lieu
     */
    public boolean removeFile(String nomFile, String nomDir) {
        nomDir = verifDirName(nomDir);

        File f = getFile(nomFile, nomDir);

        if (f.exists()) {
            return f.delete();
        }
        return false;
    }


    /**
     * supprime un repertoire et son contenu.
     *
     * @param nomDir nom du repertoire à supprimer.
     * @return si la suppression a bien eu lieu
     */
    public boolean removeDir(String nomDir) {
            nomDir = verifDirName(nomDir);

        File f = getDir(nomDir);

        if (f.exists() && f.isDirectory()) {
            removeAllFileInDir(nomDir);
            return f.delete() || !f.exists();
        }
        return false;
    }


    /**
     * Permet de lire le contenu d'un fichier via le nom du
     * fichier et du nom de son son nom de répertoire source.
     *
     * @param nomFile nom du fichier à lire
     * @param nomDir  nom du répertoire source de nomFile
     * @return une chaine composé du contenu de nomFile
     */
    public String readFile(String nomFile, String nomDir) {
        nomDir = verifDirName(nomDir);
        String contenu = "";
        try {
            FileInputStream fis = new FileInputStream(getFile(nomFile, nomDir));
            DataInputStream dis = new DataInputStream(fis);
            // The buffer size comes from available(), which for a local file is its remaining
            // length. The method returns "" if the file cannot be opened, and bytes are decoded
            // with the platform default charset.
            byte contenuFile[] = new byte[fis.available()];
            dis.read(contenuFile, 0, fis.available());
            contenu = new String(contenuFile);
            fis.close();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (contenu);
    }


    /**
     * supprime tout les fichier contenu dans le repertoire passé en paramètre.
     *
     * @param nomDir nom du répertoire source
     */
    private void removeAllFileInDir(String nomDir) {
        nomDir = verifDirName(nomDir);
        File file = getDir(nomDir);
        String[] listFiles;
        if (file.isDirectory()) {

            listFiles = file.list();
            if (listFiles != null) {
                for (String listFile : listFiles) {
                    // "/a/" + "x" gives "/a/x", which is normalized to "/a/x/". File drops the
                    // trailing slash, so this same call handles both files and subdirectories.
                    removeAllFileInDir(nomDir + listFile);
                }
            }

            // Contents go first because File.delete fails on a non-empty directory. For nomDir ""
            // the path is sourceDirectory + "/", which File normalizes to sourceDirectory. When
            // sourceDirectory is absolute, the root is therefore emptied but kept.
            if (!file.getAbsolutePath().equals(sourceDirectory)) {
                // supprime les sous repertoire vide de manière recursive.
                file.delete();
            }

        } else {
            file.delete();
        }

    }

    /**
     * Retourne le fichier correspondant au nom et au repertoire donnés.
     *
     * @param nomFile nom du fichier
     * @param nomDir  nom du repertoire source du fichier
     * @return le fichier nomFile
     */
    private File getFile(String nomFile, String nomDir) {
        nomDir = verifDirName(nomDir);
        return new File(sourceDirectory + nomDir + nomFile);

    }

    /**
     * Retourne le repertoire correspondant au nom donné.
     *
     * @param nomDir nom du repertoire
     * @return le repertoire nomDir
     */
    private File getDir(String nomDir) {
        nomDir = verifDirName(nomDir);
        return new File(sourceDirectory + nomDir);

    }

    /**
     * Retourne la taille du fichier sur la sdCard,
     * en créant au passage les repertoires manquants.
     *
     * @param nomFile nom du fichier
     * @param nomDir  le nom du repertoire en relation
     * @return la taille en bytes du fichier
     */
    public long getFileSize(String nomFile, String nomDir) {
        // mkdir creates one level at a time, so each prefix is created in turn: "a/b" gives
        // addDir("/a") and then addDir("/a/b"). Empty segments from leading or doubled slashes are
        // skipped, and a name made only of slashes splits into nothing and creates the root.
        String[] splitDir = nomDir.split("/");

        if (splitDir == null || splitDir.length == 0) {
            addDir(nomDir);
        } else {
            String dir = "";
            for (String aSplitDir : splitDir) {
                dir += "/" + aSplitDir;
                if (!aSplitDir.equals("")) {
                    addDir(dir);
                }
            }
        }
        File file = getFile(nomFile, nomDir);
        // 0 is returned both for a missing file and for an empty one.
        if (file.exists()) {
            return file.length();
        }
        return 0;

    }


    /**
     * Crée l'arborescence de repertoires donnée.
     *
     * @param dirName le nom du repertoire à créer
     * @return si le repertoire existe
     */
    public boolean createDir(String dirName) {

        String[] splitDir = dirName.split("/");

        if (splitDir == null || splitDir.length == 0) {
            addDir(dirName);
        } else {
            String dir = "";
            for (String aSplitDir : splitDir) {
                dir += "/" + aSplitDir;
                if (!aSplitDir.equals("")) {
                    addDir(dir);
                }
            }
        }

        // Existence is checked on dirName as given, not on its normalized form.
        File file = new File(sourceDirectory + "/" + dirName);
        return file.exists();
    }


    /**
     * Calcule et retourne le checksum CRC32 d'un fichier.
     *
     * @param nomFile nom du fichier
     * @param nomDir  nom du repertoire source du fichier
     * @return le checksum, 0 en cas d'erreur.
     */
    public long getChecksum(String nomFile, String nomDir) {
        try (CheckedInputStream check = new CheckedInputStream(new FileInputStream(getFile(nomFile, nomDir)), new CRC32())) {
            byte[] buf = new byte[128];
            while (check.read(buf) >= 0) ;
            return check.getChecksum().getValue();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * vérifie le paramètre d'entré et
     * le re-formate pour simplifier les autres methodes.
     *
     * @param nomDir nom du repertoire à vérifier
     * @return nomDir formaté
     */
    private String verifDirName(String nomDir) {
        // The result always starts and ends with "/": "" gives "/", "a" gives "/a/", and "a/b/"
        // stays "/a/b/". nomDir must not be null.
        if (nomDir.equals("")) {
            nomDir = "/";
        }
        if (!nomDir.substring(0, 1).equals("/")) {
            nomDir = "/" + nomDir;
        }
        if (!nomDir.substring(nomDir.length() - 1, nomDir.length()).equals("/")) {
            nomDir += "/";
        }
        return (nomDir);
    }

    /**
     * Renomme ou déplace un fichier vers le chemin absolu donné.
     *
     * @param f                  fichier à renommer
     * @param newFileAbsolutPath nouveau chemin absolu
     * @return si le renommage a bien eu lieu
     */
    public static boolean rename(File f , String newFileAbsolutPath){
        File n = new File(newFileAbsolutPath);
        // renameTo returns false rather than throwing, and it commonly fails when the target lies
        // on another file system.
        return  f.renameTo(n);
    }

    /**
     * Supprime un fichier.
     *
     * @param f fichier à supprimer
     * @return si la suppression a bien eu lieu
     */
    public static boolean removeFile(File f) {
        if (!f.exists()) {
            return false;
        }
        return f.delete();
    }


    /**
     * supprime un repertoire et son contenu.
     *
     * @param f répertoire à supprimer.
     * @return si la suppression a bien eu lieu
     */
    public static boolean removeDir(File f) {
        if (f.exists() && f.isDirectory()) {
            removeAllFileInDir(f);
            return f.delete() || !f.exists();
        }
        return false;
    }


    /**
     * supprime tout les fichier contenu dans le repertoire passé en paramètre.
     *
     * @param folder nom du répertoire source
     */
    private static void removeAllFileInDir(File folder) {

        // Deletion is depth-first, with children removed before their directory. folder itself is
        // deleted too.
        if (folder != null) {
            // supprime le contenu du repertoire
            if (folder.isDirectory()) {
                String files[] = folder.list();
                if (files != null) {
                    for (String temp : files) {
                        removeAllFileInDir(new File(folder, temp));
                    }
                }
            }
            folder.delete();
        }
    }

    public static boolean copierFile(final File srFile, final File dtFile) {

        FileInputStream in = null;
        FileOutputStream out = null;
        boolean success = false;
        try {

            // The destination is created if missing and truncated when the output stream opens. A
            // missing source returns false without logging. After an IOException, a partially
            // written destination stays in place. Close errors are ignored.
            dtFile.createNewFile();

            in = new FileInputStream(srFile);
            out = new FileOutputStream(dtFile);

            // 512 * 1024 = 524,288 bytes per read.
            byte[] buffer = new byte[512 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            success = true;
        } catch (FileNotFoundException exception) {
            // source introuvable : la copie échoue
        } catch (IOException exception) {
            Log.e(TAG, exception.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception exception) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception exception) {
                }
            }
        }
        return success;
    }

    private static Collection<File> listFileTree(File dir) {
        Set<File> fileTree = new HashSet<>();
        for (File entry : dir.listFiles()) {
            if (entry.isFile()) fileTree.add(entry);
            else fileTree.addAll(listFileTree(entry));
        }
        return fileTree;
    }

    public static long getFolderSize(File f, boolean isBackupFile) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                if (file.isFile())
                    size += file.length();
                else {
                    // When isBackupFile is true, every subdirectory named "ressource" at any depth
                    // is left out of the total. A non-directory f gives 0.
                    if(!(file.getName().equals("ressource") && isBackupFile)) {
                        size += getFolderSize(file, isBackupFile);
                    }
                }
            }
        }
        return size;
    }

    public static float getAvailableSpace() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both values are held as long before multiplying, so the byte count does not overflow
        // int. For example, 4096 * 2,621,440 = 10,737,418,240 bytes, which is 10,240 MB. Integer
        // division drops any partial megabyte.
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableMegabytes = (blockSize * availableBlocks) / (1024 * 1024);
        Log.e("", "Available MB : " + availableMegabytes);
        return availableMegabytes;
    }
}
