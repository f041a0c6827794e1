package app.net;

import app.util.EpgStore;

public final class DeferredRunnable implements Runnable {
  public final int target;
  public final Runnable task;

  public DeferredRunnable(int target, Runnable task) {
    this.target = target;
    this.task = task;
  }

  @Override
  public final void run() {
    // Target 0 waits for device activation; any other target waits for the EPG database to open.
    if (target != 0) {
      if (EpgStore.isDatabaseOpen()) {
        task.run();
      } else {
        synchronized (EpgStore.listLock) {
          EpgStore.pendingCallbacks.add(task);
        }
      }
      return;
    }

    if (Activation.activationState == 3) {
      task.run();
      return;
    }

    // Queued before starting activation, so the drain after success includes this task.
    synchronized (Activation.lock) {
      Activation.pendingTasks.add(task);
    }
    Activation.startActivation();
  }
}
