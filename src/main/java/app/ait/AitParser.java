/*
 * Decodes a metadata buffer in one of two ways, chosen by mode. Mode zero parses an application
 * information table section. It checks the table ID, stops at the section's trailing CRC, and
 * skips the common descriptors. For each application it then collects a base URL from an HTTP
 * transport protocol descriptor and a path from a tag 0x15 descriptor. An AitEntry is emitted only
 * when both are found. Any other mode reads an event message into a single EmsgEntry, and the
 * counter argument is never read.
 */
package app.ait;

import app.bytes.BitReader;
import app.bytes.ByteReader;
import app.event.EmsgEntry;
import app.metadata.MetadataBundle;
import app.metadata.MetadataItem;
import app.util2.AppUtils;
import app.state.CounterState;
import app.text.TextEncoding;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public final class AitParser extends AppUtils {
    public final int mode;

    public AitParser(int mode) {
        this.mode = mode;
    }

    @Override public MetadataBundle decode(CounterState counter, ByteBuffer buffer) {
        switch (mode) {
            case 0x00:
                // Any first byte other than table ID 0x74 rejects the whole buffer with null.
                if (buffer.get() != (byte) 0x74) {
                    return null;
                }
                byte[] bufferData = buffer.array();
                int bufferSize = buffer.limit();
                BitReader reader = new BitReader(bufferSize, bufferData);

                // 表格 ID 的剩余位
                reader.skipBits(0x0c);

                int sectionLength = reader.readBits(0x0c);
                // section_length counts the bytes after itself, and the last four of them are the
                // CRC, so they are excluded. Example: reader at byte 3 and section length 100 give
                // an endOffset of 99.
                int endOffset = reader.getBytePosition() + sectionLength - 0x04;

                // 跳过各种字段，包括：
                // - 扩展 ID
                // - 版本
                // - 部分号
                // - 最后一部分号
                reader.skipBits(0x2c);

                // 公共描述符
                // public descriptors
                int descriptorsLength = reader.readBits(0x0c);
                reader.skipBytes(descriptorsLength);

                // AplicationInfoSection 字段的剩余位
                reader.skipBits(0x10);

                ArrayList<AitEntry> entries = new ArrayList<>();
                // Each pass decodes one application. It skips a 48-bit identifier, reads an 8-bit
                // control code, skips 4 bits and reads a 12-bit descriptor loop length.
                while (reader.getBytePosition() < endOffset) {
                    // app_id
                    reader.skipBits(0x30);

                    int controlCode = reader.readBits(0x08); // app_control_code
                    reader.skipBits(0x04); // two_cc
                    int appDescriptorsLength = reader.readBits(0x0c);
                    int appDescriptorsEnd = reader.getBytePosition() + appDescriptorsLength;
                    // These are reset for each application; if a descriptor repeats, the last
                    // value read wins.
                    String baseUrl = null;
                    String path = null;
                    while (reader.getBytePosition() < appDescriptorsEnd) {
                        int tag = reader.readBits(0x08);
                        int appDescriptorLength = reader.readBits(0x08);
                        // descriptorEnd lets the reader jump past each descriptor, whether it was
                        // recognised, fully read or only partly read.
                        int descriptorEnd = reader.getBytePosition() + appDescriptorLength;
                        if (tag == 0x02) { // 传输协议描述符

                            // transport_protocol_lbel
                            int transportProtocolLabel = reader.readBits(0x10);
                            reader.skipBits(0x08);

                            // 0x03 代表 HTTP
                            if (transportProtocolLabel == 0x03) {
                                // Each pass reads a length-prefixed base URL and then skips the
                                // counted length-prefixed extensions; when several bases are
                                // present, only the last one is kept.
                                while (reader.getBytePosition() < descriptorEnd) {
                                    // URL 基础部分
                                    // URL_base
                                    int urlBaseLength = reader.readBits(0x08);
                                    byte[] baseUrlBytes = new byte[urlBaseLength];
                                    reader.readBytes(baseUrlBytes, urlBaseLength);
                                    baseUrl = new String(baseUrlBytes, TextEncoding.CHARSET);

                                    int urlExtensionCount = reader.readBits(0x08); // url_extension_count
                                    for (int i = 0; i < urlExtensionCount; i++) {
                                        // URL_extension
                                        reader.skipBytes(reader.readBits(0x08));
                                    }
                                }
                            }
                        } else if (tag == 0x15) { // URL 路径部分
                            // A tag 0x15 descriptor's whole body is the path, so the descriptor
                            // length is the string length.
                            byte[] urlBytes = new byte[appDescriptorLength];
                            reader.readBytes(urlBytes, appDescriptorLength);
                            path = new String(urlBytes, TextEncoding.CHARSET);
                        }
                        // setPosition takes a bit offset, hence the byte offset times 8.
                        reader.setPosition(descriptorEnd * 8);
                    }
                    // Realigns to the end of this application's descriptor loop, whatever the
                    // inner loop consumed.
                    reader.setPosition(appDescriptorsEnd * 8);

                    // An application lacking either part yields no entry. Example: base "a/" and
                    // path "b" give the url "a/b".
                    if (baseUrl == null || path == null) {
                        continue;
                    }
                    String url = baseUrl + path;
                    entries.add(new AitEntry(controlCode, url));
                }
                // A section without a single complete application returns null rather than an
                // empty bundle.
                return entries.isEmpty() ? null : new MetadataBundle(entries);
            default:
                // Every mode other than zero reads two null-terminated strings, then two 64-bit
                // values used as duration and id, and treats the rest as the message body.
                MetadataItem[] items = new MetadataItem[1];
                byte[] eventData = buffer.array();
                int eventSize = buffer.limit();
                ByteReader eventReader = new ByteReader(eventSize, eventData);
                String schemeIdUri = eventReader.readNullTerminatedString();
                String value = eventReader.readNullTerminatedString();
                long durationMs = eventReader.readLong();
                long id = eventReader.readLong();
                // Copies from the reader's current position to its limit, so the body is
                // everything after the two longs.
                byte[] messageData = Arrays.copyOfRange(
                    eventReader.data, eventReader.position, eventReader.limit);
                items[0] = new EmsgEntry(schemeIdUri, value, durationMs, id, messageData);
                return new MetadataBundle(items);
        }
    }
}
