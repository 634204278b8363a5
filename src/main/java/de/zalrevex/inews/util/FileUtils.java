package de.zalrevex.inews.util;

import cz.galrirex.inewshd.DataSource;

import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Unzips a newsstand zip into the edition's folder (NewsstandUtils.getNewsStandPdfDirectory).
     * Entries land flat, by file name only, so none can leave the folder. On success the empty
     * flag file "downloaded" is written there. The last flag is not used (the caller passes false).
     *
     * @return true when the zip held at least one file and all were written
     */
    public static boolean unzipNewsStand(DataSource ds, String zipPath, PDFEdition ed, boolean unused) {
        File dir = NewsstandUtils.getNewsStandPdfDirectory(ds, ed);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        int files = 0;
        byte[] buf = new byte[8192];
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || name.isEmpty() || name.equals(".") || name.equals(".."))
                    continue;
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                files++;
            }
            if (files == 0)
                return false;
            new FileOutputStream(new File(dir, "downloaded")).close();
            return true;
        } catch (IOException e) {
            LogUtils.e("unzip of " + zipPath + " failed", e);
            return false;
        }
    }
}
