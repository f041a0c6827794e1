package com.galnotor.live.player;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;

import com.galnotor.live.App;

import stats.BitrateMeter;

/*
 * STAND-IN for the native remuxing data source (it turns any live transport into one progressive
 * stream, decrypts TEA-marked streams and starts at a time position), which can't be had here. Its
 * factory hands on to media3's DefaultDataSource, so plain http(s) MPEG-TS and MP4 play; the flags
 * and the start position are not acted on. The bytes it moves feed the bitrate meter.
 */
public final class FfLiveDataSource {

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        public Factory(int flags, long startPositionMs) {
            upstream = new DefaultDataSource.Factory(App.instance)
                    .setTransferListener(BitrateMeter.getInstance(App.instance));
        }

        @Override
        public DataSource createDataSource() {
            return upstream.createDataSource();
        }
    }

    private FfLiveDataSource() {}
}
