package app.net;

import app.util2.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import app.cache.ChannelCatalog;
import app.cache.ChannelListener;
import app.cache.TvList;
import app.cache.UserStore;
import app.config.Channel;
import app.config.ChannelCategory;
import app.httpd.AuthEvents;
import app.httpd.AuthListener;
import app.httpd.SettingsEvents;
import app.httpd.SettingsListener;
import app.listeners.MainPanel;

import com.galnotor.live.App;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SplashActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActivationRunnable implements Runnable {
  public final int target;

  public ActivationRunnable(int target) {
    this.target = target;
  }

  @Override
  public final void run() {
    switch (target) {
      case 0:
        activate();
        break;
      case 1:
        runPendingTasks();
        break;
      case 2:
        try {
          AppUtils.refreshState();
        } catch (Throwable ignored) {
        }
        break;
      case 3:
        ChannelListener channelListener = TvList.listener;
        if (channelListener != null) {
          PlayerActivity activity = (PlayerActivity) channelListener;
          activity.reloadCategories();
          BaseAdapter adapter = activity.categoryAdapter;
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          int selected = activity.selectedCategoryIndex;
          ArrayList categories = activity.categories;
          // keep the previously selected entry selected after the reload
          long selectedId = selected >= 0 && selected < categories.size()
                  ? ((ChannelCategory) categories.get(activity.selectedCategoryIndex)).categoryId : 0L;
          int newIndex = 0;
          for (int i = 0; i < categories.size(); i++) {
            if (((ChannelCategory) categories.get(i)).categoryId == selectedId) {
              newIndex = i;
              break;
            }
          }
          // Cleared so selectCategory starts from no selection.
          activity.selectedCategoryIndex = -1;
          activity.selectCategory(newIndex);
          if (PlayerActivity.noChannels()) {
            AppUtils.closePlayer();
          } else {
            activity.loadAndPlayChannel();
          }
        }
        break;
      case 4:
        Context ctx = App.instance;
        if (ctx != null) {
          try {
            Intent intent = new Intent(ctx, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
          } catch (Throwable t) {
            AppUtils.logError("lan cfg splash", t);
          }
        }
        break;
      case 5:
        if (AuthEvents.listener != null) {
          AppUtils.closePlayer();
        }
        break;
      case 6:
        AuthListener authListener = AuthEvents.listener;
        if (authListener != null) {
          PlayerActivity pa = (PlayerActivity) authListener;
          MainPanel panel = AppUtils.gridPanel;
          if (panel != null && panel.isShowing()) {
            panel.updateAccountView();
          }
          pa.stopPlaybackForAuth();
        }
        break;
      case 7:
        SettingsListener settingsListener = SettingsEvents.listener;
        if (settingsListener != null) {
          PlayerActivity playerActivity = (PlayerActivity) settingsListener;
          MainPanel gp = AppUtils.gridPanel;
          if (gp != null && gp.isShowing()) {
            gp.refreshLabels();
          }
          playerActivity.hideSidebar();
          if (playerActivity.player != null) {
            playerActivity.player.applySettings();
          }
          playerActivity.refreshLabelsForResume();
          if (AppUtils.isAlive(playerActivity)) {
            Channel channel = playerActivity.currentChannel;
            if (channel != null) {
              long sourceId = channel.channelId;
              // Channels with source id -90001 skip the TV list check.
              if (sourceId != -90001L && !TvList.contains(sourceId)) {
                // With stored channels, the overlay is shown and the break skips
                // loadAndPlayChannel.
                if (UserStore.getChannelCount() > 0) {
                  playerActivity.openChannelPanel();
                  break;
                }
                if (playerActivity.player != null) {
                  playerActivity.player.stop();
                }
                // Cleared before loadAndPlayChannel so a channel missing from the TV list is not
                // played again.
                playerActivity.currentChannel = null;
              }
            }
          }
          playerActivity.loadAndPlayChannel();
        }
        break;
    }
  }

  private static void activate() {
    int attempt = 0;
    synchronized (Activation.lock) {
      // Proceeds only when startActivation set state 2; any other state means another run owns or
      // finished activation.
      if (Activation.activationState != 2) {
        return;
      }
    }

    while (true) {
      attempt++;
      AppUtils.logInfo("device register attempt " + attempt);
      boolean ok = Pcdn.available() && Pcdn.deviceActivate();
      if (ok) {
        synchronized (Activation.lock) {
          Activation.activationState = 3;
        }
        AppUtils.logInfo("device register ok");
        // Drains the queued tasks on the main thread once the state is 3.
        Activation.mainHandler.post(new ActivationRunnable(1));
        return;
      }

      AppUtils.logWarn("device register failed attempt=" + attempt);
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        return;
      }

      // Retries every 3 seconds until activation succeeds, the thread is interrupted, or the state
      // leaves 2.
      synchronized (Activation.lock) {
        if (Activation.activationState != 2) {
          return;
        }
      }
    }
  }

  private static void runPendingTasks() {
    ArrayList tasks;
    // The queue is copied and cleared under the lock but run outside it, so a task may queue new
    // work without blocking on the lock.
    synchronized (Activation.lock) {
      tasks = new ArrayList(Activation.pendingTasks);
      Activation.pendingTasks.clear();
    }
    Iterator iter = tasks.iterator();
    while (iter.hasNext()) {
      Runnable task = (Runnable) iter.next();
      // One failing task is logged and does not stop the rest.
      try {
        task.run();
      } catch (Throwable t) {
        AppUtils.logError("device register waiter", t);
      }
    }
  }
}
