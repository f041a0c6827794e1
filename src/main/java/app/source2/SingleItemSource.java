/*
 * Presents the given item list as a media source with one window at position 0; any non-negative
 * position maps to that window and its full list, and a negative one maps to -1 and an empty list.
 */
package app.source2;

import app.media.MediaSource;
import app.util2.AppUtils;

import java.util.Collections;
import java.util.List;

public final class SingleItemSource
    implements MediaSource
{
    public final List items;
    
    public SingleItemSource(List items)
    {
        this.items = items;
    }
    
    @Override
    public int getWindowCount()
    {
        return 1;
    }
    
    @Override
    public int indexOfPosition(long positionMs)
    {
        return positionMs >= 0 ? 0 : -1;
    }
    
    @Override
    public long positionOfIndex(int windowIndex)
    {
        // Only window index 0 is valid here.
        AppUtils.check(windowIndex == 0);
        return 0;
    }
    
    @Override
    public List getItems(long startPositionMs)
    {
        return startPositionMs >= 0 ? items : Collections.emptyList();
    }
}
