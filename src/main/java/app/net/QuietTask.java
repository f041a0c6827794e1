package app.net;

import app.util2.AppUtils;

public final class QuietTask implements Runnable {
  @Override
  public final void run() {
    // Any failure is swallowed so it never reaches the caller or handler.
    try {
      AppUtils.refreshState();
    } catch (Throwable ignored) {
    }
  }
}
