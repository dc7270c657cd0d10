package com.dalrevex.dalrevex4android.utils;

import java.io.File;
import java.io.FileFilter;

public class DalrevexFileFilter implements FileFilter {

  @Override
  public boolean accept(File file) {
    String fileExtension = ".dalrevex4";
    // Lower-casing the name first makes the match case-insensitive, so ".DALREVEX4" also passes.
    String name = file.getName().toLowerCase();
    return name.endsWith(fileExtension);
  }
}
