package com.dalrevex.dalrevex4android.utils;

import java.io.File;
import java.io.FileFilter;

public class DalrevexFileFilter implements FileFilter {

  @Override
  public boolean accept(File filename) {
    String fileExtension = ".dalrevex4";
    // Lower-casing the name first makes the match case-insensitive, so ".DALREVEX4" also passes.
    String file = filename.getName().toLowerCase();
    return file.endsWith(fileExtension);
  }
}
