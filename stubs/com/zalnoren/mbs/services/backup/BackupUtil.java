package com.zalnoren.mbs.services.backup;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the maker's BackupUtil: copies the files under a folder into a zip stream, named
 * by their path relative to the folder, and back. The caller's stream stays open.
 */
public class BackupUtil {
  public static void addFiles(File dir, FileFilter filter, OutputStream os) throws IOException {
    ZipOutputStream zos = new ZipOutputStream(os);
    addFiles(dir, "", filter, zos);
    zos.finish();
  }

  private static void addFiles(File dir, String prefix, FileFilter filter, ZipOutputStream zos) throws IOException {
    File[] files = dir.listFiles(filter);
    for (int i = 0; files != null && i < files.length; i++) {
      String name = prefix + files[i].getName();
      if (files[i].isDirectory()) {
        addFiles(files[i], name + "/", filter, zos);
        continue;
      }
      zos.putNextEntry(new ZipEntry(name));
      copy(new FileInputStream(files[i]), zos, true);
      zos.closeEntry();
    }
  }

  public static void extractFiles(File dir, FileFilter filter, InputStream is) throws IOException {
    ZipInputStream zis = new ZipInputStream(is);
    for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
      File file = new File(dir, entry.getName());
      if (entry.isDirectory() || (filter != null && !filter.accept(file))) {
        continue;
      }
      file.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(file);
      try {
        copy(zis, out, false);
      } finally {
        out.close();
      }
    }
  }

  private static void copy(InputStream in, OutputStream out, boolean closeIn) throws IOException {
    try {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
    } finally {
      if (closeIn) {
        in.close();
      }
    }
  }
}
