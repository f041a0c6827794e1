package app.net;

import android.os.Handler;
import android.os.Looper;

import app.util2.AppUtils;

import java.util.ArrayList;

public abstract class Activation {
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static final Object lock = new Object();
  public static final ArrayList pendingTasks = new ArrayList();
  // 1 = not started, 2 = activation running, 3 = activated
  public static volatile int activationState = 1;

  public static void startActivation() {
    // The check and the set to 2 share the lock, so only one activation thread starts.
    synchronized (lock) {
      if (activationState == 3 || activationState == 2) {
        return;
      }
      activationState = 2;
    }

    Thread t = new Thread(new ActivationRunnable(0), "ms-activate");
    // A daemon thread does not keep the process alive while retries continue.
    t.setDaemon(true);
    t.start();
  }

  /** Checks the member session again: true while the sign-in service still holds this token. */
  public static boolean refresh(String memberToken) {
    return memberToken != null && !memberToken.isEmpty() && memberToken.equals(AppUtils.memberToken());
  }

  public static void runOnMain(Runnable task) {
    mainHandler.post(new DeferredRunnable(0, task));
  }
}
