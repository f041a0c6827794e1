package app.util;

import java.io.File;
import java.util.Comparator;

/** 通用比较器：按开始时间或文件名（忽略大小写） */
public final class SortComparator implements Comparator {
    public final int kind;         // 0 = 时间, 其他 = 文件名

    public SortComparator(int kind) { this.kind = kind; }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object a, Object b) {
        // Kind 0 casts both arguments to ProgramEntry and any other kind casts to File, so a
        // mismatched list throws ClassCastException.
        switch (kind) {
            case 0: // ProgramEntry 时间
                return Long.compare(((ProgramEntry) a).startTime, ((ProgramEntry) b).startTime);
            case 1: // File 文件名
            default:
                return ((File) a).getName().compareToIgnoreCase(((File) b).getName());
        }
    }
}
