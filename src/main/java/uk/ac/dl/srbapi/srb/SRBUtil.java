package uk.ac.dl.srbapi.srb;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.local.LocalFile;
import edu.sdsc.grid.io.srb.SRBFile;

import java.io.File;

import org.apache.log4j.Logger;

import uk.ac.dl.srbapi.util.Constants;

public class SRBUtil
{

    private static Logger log = Logger.getLogger(SRBUtil.class);

    /**
     *	Gets the SRB file
     *
     *	@param srbFile SRB file
     * @param dir local download directory, a new one is chosen if null
     * @param folderFilesOnly downloads the files for a directory, returns the directory
     */
    public static File getSRBFile(SRBFile srbFile, File dir, boolean folderFilesOnly) throws Exception
    {

        if (dir == null)
        {
            // The name gets a random suffix and setDownloadDir adds a counter if that name is
            // taken. The directory is only named here; each branch below creates it.
            dir = setDownloadDir(Constants.DOWNLOAD_DIR + Math.random());
        }

        // A plain file is written straight into dir under its remote name. Anything that is not a
        // file is treated as a directory.
        if (srbFile.isFile())
        {
            dir.mkdir();
            LocalFile local = new LocalFile(dir, srbFile.getName());
            local.copyFrom(srbFile);
            return local.getFile();
        } else
        {
            if (folderFilesOnly)
            {
                return getSRBDirectorySingleFile(srbFile, dir);
            } else
            {
                return getSRBDirectory(srbFile, dir);
            }

        }
    }

    /**
     *	Gets the SRB directory, return the directory
     *
     *	@param srbFile SRB file
     */
    public static File getSRBFile(SRBFile srbFile, File dir) throws Exception
    {
        return getSRBFile(srbFile, dir, false);
    }

    /**
     *	Gets the SRB file's directory
     */
    private static File getSRBDirectory(SRBFile srbFile, File localrandomdir) throws Exception
    {
        if (!localrandomdir.exists())
        {
            localrandomdir.mkdir();
        }
        File localdir = new File(localrandomdir, srbFile.getName());
        if (!localdir.exists())
        {
            localdir.mkdir();
        }

        // The copy goes into the parent folder. The returned value is the subfolder named after
        // the remote directory, not the parent.
        LocalFile local = new LocalFile(localrandomdir);
        local.copyFrom(srbFile);
        return localdir;
    }

    /**
     *	Gets the SRB file's directory for single files in the directory
     */
    private static File getSRBDirectorySingleFile(SRBFile srbFile, File localrandomdir) throws Exception
    {
        if (!localrandomdir.exists())
        {
            localrandomdir.mkdir();
        }
        File localdir = new File(localrandomdir, srbFile.getName());
        if (!localdir.exists())
        {
            localdir.mkdir();
        }

        LocalFile local = new LocalFile(localrandomdir, srbFile.getName());
        GeneralFile downloadFiles[] = srbFile.listFiles();
        log.debug("Downloading to : " + local.getAbsolutePath());
        // Only plain files are copied, so subdirectories and their contents are skipped. The local
        // folder stays flat.
        for (GeneralFile file : downloadFiles)
        {
            if (file.isFile())
            {
                log.debug(file.getAbsolutePath());
                file.copyTo(local);
            }
        }

        return localdir;
    }

    /**
     * Calculates the size of the file on the srb without actually reading it.
     * Manually calculating the size at present
     * @param srbFile
     */
    public static long getSRBFileSize(SRBFile srbFile) throws Exception
    {
        return getSize(srbFile);
    }

    private static long getSize(SRBFile srbfile) throws Exception
    {
        long size = 0;
        // This recurses through every level. An empty directory adds 0, so a tree holding only
        // empty folders has size 0.
        if (srbfile.isDirectory())
        {
            String children[] = srbfile.list();
            for (int i = 0; i < children.length; i++)
            {
                size += getSize(new SRBFile(srbfile, children[i]));
            }
        } else
        {
            size += srbfile.length();
        }
        return size;
    }

    /**
     *	Sets download directory
     */
    public static File setDownloadDir(String dir)
    {
        File download = new File(dir);
        int num = 0;
        if (download.exists())
        {
            // The counter is appended to the whole name, not substituted into it. If "dl" exists,
            // "dl0", "dl1" and so on are tried until one is free. Nothing is created on disk here.
            do
            {
                download = new File(dir + num);
                num++;
            } while (download.exists());
        }
        log.debug("Set download dir to " + download.getAbsolutePath());
        return download;
    }
}
