/*
 * Gives each thread its own SimpleDateFormat, built lazily on that thread's first get(), with the
 * pattern chosen by style.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 共用 SimpleDateFormat：SimpleDateFormat 不是线程安全的，因此用 ThreadLocal
 * 为每个线程创建一个实例。
 */
public final class DateFormatLocal extends ThreadLocal<SimpleDateFormat>
{
    /** 0 表示毫秒精度 HH:mm:ss.SSS，其它值表示 HH:mm:ss */
    public final int style;

    public DateFormatLocal(int style) { this.style = style; }

    @Override public SimpleDateFormat initialValue()
    {
        // Any style other than 0, such as the 1 used by PlayLog, gives second precision.
        switch (style)
        {
            default: return new SimpleDateFormat("HH:mm:ss", Locale.US);
            case 0:  return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        }
    }
}
