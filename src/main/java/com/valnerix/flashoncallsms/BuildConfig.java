package com.valnerix.flashoncallsms;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
