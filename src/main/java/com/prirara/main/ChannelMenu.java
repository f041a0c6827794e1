package com.prirara.main;

import android.app.Dialog;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hd.zhibo.R;

/**
 * The live screen's menu: one row a setting. Right or OK steps a row forward (cmd 0), Left back
 * (cmd 1); each row shows the label that the screen returns. It closes after 10 s without a key.
 */
final class ChannelMenu {
    private static final String[] NAMES = {"线路", "画面比例", "开机启动", "左右键", "超时", "清晰度"};
    private final LiveActivity screen;
    private final Handler handler;
    private Dialog dialog;
    private final Runnable closer = new Runnable() {
        public void run() {
            if (dialog != null) dialog.dismiss();
        }
    };

    ChannelMenu(LiveActivity screen, Handler handler) {
        this.screen = screen;
        this.handler = handler;
    }

    private String label(int row, int cmd) {
        switch (row) {
            case 0: return screen.sourceLabel(cmd < 0 ? 3 : cmd);
            case 1: return screen.changeScale(cmd);
            case 2: return screen.toggleAutoStart(cmd < 0 ? 3 : cmd);
            case 3: return screen.toggleKeyFunction(cmd < 0 ? 3 : cmd);
            case 4: return screen.changeOutTime(cmd < 0 ? 3 : cmd);
            default: return screen.changeQuality(cmd);
        }
    }

    void show(View anchor) {
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(anchor.getContext(), R.style.ModalTheme);
        View panel = LayoutInflater.from(anchor.getContext()).inflate(R.layout.dialog_choice, null);
        ((TextView) panel.findViewById(R.id.choice_title)).setText("菜单");
        ViewGroup list = panel.findViewById(R.id.choice_list);
        for (int i = 0; i < NAMES.length; i++) {
            final int row = i;
            final TextView item = (TextView) LayoutInflater.from(anchor.getContext()).inflate(R.layout.item_choice, list, false);
            item.setText(NAMES[row] + "：" + label(row, -1));
            item.setOnClickListener(v -> step(item, row, 0));
            item.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                handler.removeCallbacks(closer);
                handler.postDelayed(closer, 10000);
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                step(item, row, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 0 : 1);
                return true;
            });
            list.addView(item);
        }
        dialog.setContentView(panel);
        dialog.show();
        list.getChildAt(0).requestFocus();
        handler.removeCallbacks(closer);
        handler.postDelayed(closer, 10000);
    }

    private void step(TextView item, int row, int cmd) {
        item.setText(NAMES[row] + "：" + label(row, cmd));
    }
}
