/*
 * Turns a metadata buffer into AitEntry items. decode checks the first byte for 't' and passes the
 * bytes to parseAit, which walks one table section through a ParsableBitArray. Each application's
 * descriptors can give a URL base (transport protocol 3) and a URL path (tag 0x15), and only an
 * entry joining both is kept. Null comes back when the marker is missing or no application has
 * both parts.
 */
package ait;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.Metadata;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import androidx.media3.common.util.ParsableBitArray;

import com.google.common.base.Charsets;

public final class AitParser extends SimpleMetadataDecoder {

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        char firstCharacter = (char) buffer.get();
        // The reader starts at the backing array's first byte, so the byte just checked is read
        // again as part of the first 12 skipped bits.
        return firstCharacter == 't' ? parseAit(new ParsableBitArray(buffer.array(), buffer.limit())) : null;
    }

    private static Metadata parseAit(ParsableBitArray reader) {
        reader.skipBits(12); // Ignore a lot of document header
        int sectionLength = reader.readBits(12);
        // The section length counts bytes from here, so with sectionLength 100 and sectionStart 3
        // the loop below stops before byte 99, leaving the last 4 bytes unread.
        int sectionStart = reader.getBytePosition();
        // Skip table id extension, version and section numbers (44 bits)
        reader.skipBits(44);
        reader.skipBytes(reader.readBits(12)); // common descriptors
        reader.skipBits(16); // reserved and application loop length

        List<Metadata.Entry> entries = new ArrayList<>();
        while (reader.getBytePosition() < sectionStart + sectionLength - 4) {
            reader.skipBits(48); // OrganisationID (32 bits) | ApplicationID (16 bits)
            int applicationControlCode = reader.readBits(8);
            reader.skipBits(4); // reserved
            int descriptorsLength = reader.readBits(12);
            int descriptorsEnd = reader.getBytePosition() + descriptorsLength;

            String parentReference = null;
            String applicationUrl = null;
            while (reader.getBytePosition() < descriptorsEnd) {
                int descriptorTag = reader.readBits(8);
                int descriptorLength = reader.readBits(8);
                int descriptorStart = reader.getBytePosition();
                if (descriptorTag == 2) { // transport_protocol_descriptor
                    int protocolNum = reader.readBits(16);
                    reader.skipBits(8); // transport protocol label
                    if (protocolNum == 3) {
                        // Each pass reads a length-prefixed base string, then a count of
                        // length-prefixed extension strings that are skipped; if several bases
                        // appear, the last one wins.
                        while (reader.getBytePosition() < descriptorStart + descriptorLength) {
                            parentReference = reader.readBytesAsString(reader.readBits(8), Charsets.UTF_8);
                            int urlBoundaries = reader.readBits(8);
                            for (int i = 0; i < urlBoundaries; ++i) {
                                reader.skipBytes(reader.readBits(8));
                            }
                        }
                    }
                } else if (descriptorTag == 0x15) { // simple_application_location_descriptor
                    applicationUrl = reader.readBytesAsString(descriptorLength, Charsets.UTF_8);
                }
                // setPosition takes bits, hence the factor 8; jumping to the declared end also
                // skips unknown tags and any descriptor bytes left unread.
                reader.setPosition(8 * (descriptorStart + descriptorLength)); // Skip to next expected descriptor
            }

            reader.setPosition(8 * descriptorsEnd); // move to next application
            if (parentReference != null && applicationUrl != null) {
                entries.add(new AitEntry(applicationControlCode, parentReference + applicationUrl));
            }
        }
        return !entries.isEmpty() ? new Metadata(entries) : null;
    }
}
