/*
 * Compresses and expands data in the RDC format, working on absolute indices into the caller's
 * arrays. compress makes one pass over the source. At each position it tries a run of one byte
 * value first, then a match against the last position with the same three-byte hash, then a
 * literal. It reserves each control word's two bytes before its group and fills them in once the
 * group's items are known. decompress reads a control word, then consumes one item per bit,
 * copying patterns out of what it has already written. The hash table is the only state kept
 * between calls, so one instance must not compress on two threads at once.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

import java.util.Arrays;

/**
 * Ross Data Compression (RDC): run length encoding combined with a sliding dictionary found
 * through a hash of the next three bytes.
 *
 * <p>
 * The output is a series of groups, each a 16-bit little-endian control word followed by up to 16
 * items. Control bits are used from the most significant down: 0 marks a literal byte, 1 a
 * compressed item. A compressed item starts with a byte whose high nibble is the command and
 * whose low nibble holds the low 4 bits of a count or an offset:
 * <ul>
 * <li>0: short run, 3 to 18 copies of the next byte (nibble is count - 3)</li>
 * <li>1: long run, 19 to 4114 copies; the next byte holds bits 4 to 11 of count - 19, then the
 * byte to repeat</li>
 * <li>2: long pattern; the next byte holds bits 4 to 11 of offset - 3, then count - 16 (16 to
 * 271 bytes)</li>
 * <li>3 to 15: short pattern of that many bytes; the next byte holds bits 4 to 11 of offset - 3</li>
 * </ul>
 * A pattern copies count bytes starting offset bytes (3 to 4098) back in the output.
 */
public class RdcCompressor implements ICompressor {
    private static final int ITEMS_PER_CONTROL_WORD = 16;
    private static final int HASH_LENGTH = 4096;
    private static final int MIN_COUNT = 3;
    private static final int MAX_SHORT_RUN = 18;
    private static final int MAX_LONG_RUN = 4114;
    private static final int MAX_SHORT_PATTERN = 15;
    private static final int MAX_LONG_PATTERN = 271;
    private static final int MAX_OFFSET = 4098;

    private static final int COMMAND_SHORT_RUN = 0;
    private static final int COMMAND_LONG_RUN = 1;
    private static final int COMMAND_LONG_PATTERN = 2;

    // Position in the source of the last three bytes with each hash, -1 for none.
    private final int[] hashTable = new int[HASH_LENGTH];

    @Override
    public StatusCode compress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        // Entries are absolute source indices, so entries left from an earlier call could point
        // before sourceOffset and produce references the decoder rejects. Filling with -1 makes
        // every first lookup miss.
        Arrays.fill(hashTable, -1);
        int in = sourceOffset;
        int end = sourceOffset + sourceLength;
        int out = targetOffset;
        int outEnd = targetOffset + targetSize;
        int controlIndex = 0;
        int controlBits = 0;
        int controlCount = 0;

        while (in < end) {
            // The 16th item of the group is done, so its bits are complete and go into the two
            // bytes reserved for them.
            if (ITEMS_PER_CONTROL_WORD == controlCount) {
                writeControlWord(target, controlIndex, controlBits);
                controlCount = 0;
            }
            // A new group starts here. Two bytes are reserved now because the control bits are
            // known only after the group's items have been chosen.
            if (0 == controlCount) {
                if (out + 2 > outEnd) {
                    return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                }
                controlIndex = out;
                out += 2;
                controlBits = 0;
            }
            ++controlCount;

            // A run of one byte value
            int anchor = in;
            byte c = source[in++];
            // The run stops at MAX_LONG_RUN so that count - 19 fits the 12 bits a long run holds.
            // A longer run continues as a new item.
            while (in < end && source[in] == c && in - anchor < MAX_LONG_RUN) {
                ++in;
            }
            int count = in - anchor;
            // Runs take priority over patterns. Example: five 'a' bytes give count 5 and the item
            // 0x02 'a'. A run of 100 gives 100 - 19 = 81, so the bytes are 0x11, 0x05, 'a'.
            if (count >= MIN_COUNT) {
                if (count <= MAX_SHORT_RUN) {
                    if (out + 2 > outEnd) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }
                    // The command byte is count - 3, at most 15, so its high nibble is 0, the
                    // short run command.
                    target[out++] = (byte)(count - MIN_COUNT);
                }
                else {
                    if (out + 3 > outEnd) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }
                    count -= MAX_SHORT_RUN + 1;
                    target[out++] = (byte)((COMMAND_LONG_RUN << 4) | (count & 0x0f));
                    target[out++] = (byte)(count >> 4);
                }
                target[out++] = c;
                // Bits enter at the low end and move up with each item, so the group's first item
                // ends up in the highest of the bits used.
                controlBits = (controlBits << 1) | 1;
                continue;
            }

            // A repeat of earlier bytes with the same hash
            in = anchor;
            // A run of 1 or 2 is dropped and the scan restarts at anchor. At least three bytes
            // must remain to form a hash.
            if (end - anchor >= MIN_COUNT) {
                // Mixes the three bytes with 4-bit shifts and keeps 12 bits, giving an index below
                // HASH_LENGTH. Different triples can share a slot, which only costs a match,
                // because the bytes themselves are compared below.
                int hash = ((((source[anchor] & 0xff) << 4) ^ (source[anchor + 1] & 0xff)) << 4 ^ (source[anchor + 2] & 0xff)) & (HASH_LENGTH - 1);
                int pattern = hashTable[hash];
                // The table is updated before comparing, so the next occurrence of this hash is
                // matched against this, the nearest, position.
                hashTable[hash] = anchor;
                int offset = anchor - pattern;
                // An empty slot holds -1, which would give offset anchor + 1, so pattern >= 0 has
                // to be checked separately.
                if (pattern >= 0 && offset <= MAX_OFFSET) {
                    // pattern < anchor keeps the match from running into the bytes it encodes. So
                    // count never exceeds offset, and an accepted match has offset of at least 3,
                    // which keeps offset - 3 from going negative.
                    while (in < end && pattern < anchor && source[pattern] == source[in] && in - anchor < MAX_LONG_PATTERN) {
                        ++in;
                        ++pattern;
                    }
                    count = in - anchor;
                    if (count >= MIN_COUNT) {
                        offset -= MIN_COUNT;
                        if (count <= MAX_SHORT_PATTERN) {
                            if (out + 2 > outEnd) {
                                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                            }
                            // Example: offset 40 and count 5 give offset - 3 = 37 = 0x25, so the
                            // bytes are 0x55, 0x02. A count of 3 or more in the high nibble sets
                            // this item apart from commands 0 to 2.
                            target[out++] = (byte)((count << 4) | (offset & 0x0f));
                            target[out++] = (byte)(offset >> 4);
                        }
                        else {
                            if (out + 3 > outEnd) {
                                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                            }
                            target[out++] = (byte)((COMMAND_LONG_PATTERN << 4) | (offset & 0x0f));
                            target[out++] = (byte)(offset >> 4);
                            // A count of 16 to 271 goes out as 0 to 255.
                            target[out++] = (byte)(count - (MAX_SHORT_PATTERN + 1));
                        }
                        controlBits = (controlBits << 1) | 1;
                        continue;
                    }
                    in = anchor;
                }
            }

            // A literal byte
            if (out + 1 > outEnd) {
                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
            }
            // A run or match shorter than 3 falls through to here with in rewound. Only the first
            // byte is consumed, so the next byte may still start a run or a match.
            target[out++] = c;
            in = anchor + 1;
            // A 0 bit marks the literal.
            controlBits <<= 1;
        }

        if (0 != controlCount) {
            // A partial last group is shifted up so its first item sits at bit 15, which the
            // decoder reads first. For example, 3 items with bits 101 become 0xA000.
            writeControlWord(target, controlIndex, controlBits << (ITEMS_PER_CONTROL_WORD - controlCount));
        }
        targetLength[0] = out - targetOffset;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    @Override
    public StatusCode decompress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        int in = sourceOffset;
        int end = sourceOffset + sourceLength;
        int out = targetOffset;
        int outEnd = targetOffset + targetSize;
        int controlBits = 0;
        int controlCount = 0;

        while (in < end) {
            // Two bytes, low byte first, give the next 16 item flags. The continue rechecks in <
            // end, so input that ends right after a control word or in the middle of a group
            // simply ends the output, and the zero padding bits are never read.
            if (0 == controlCount) {
                if (in + 2 > end) {
                    return StatusCode.STATUS_CODE_INVALID_FORMAT;
                }
                controlBits = (source[in] & 0xff) | ((source[in + 1] & 0xff) << 8);
                in += 2;
                controlCount = ITEMS_PER_CONTROL_WORD;
                continue;
            }
            --controlCount;
            // Flags are taken from bit 15 down, mirroring the shift that compress applies.
            boolean isCompressed = 0 != (controlBits & 0x8000);
            controlBits <<= 1;

            if (!isCompressed) {
                if (out + 1 > outEnd) {
                    return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                }
                // The loop condition in < end guarantees this byte exists.
                target[out++] = source[in++];
                continue;
            }

            // The low nibble is a count for runs, and the low four bits of offset - 3 for
            // patterns.
            int command = (source[in] >> 4) & 0x0f;
            int count = source[in++] & 0x0f;
            // Bytes the item holds after its command byte
            if (in + (COMMAND_LONG_RUN == command || COMMAND_LONG_PATTERN == command ? 2 : 1) > end) {
                return StatusCode.STATUS_CODE_INVALID_FORMAT;
            }
            // Runs leave offset at 0, while every pattern gets at least 3, so 0 alone marks a run.
            int offset = 0;
            switch (command) {
            case COMMAND_SHORT_RUN:
                count += MIN_COUNT;
                break;
            case COMMAND_LONG_RUN:
                // Example: nibble 1 followed by byte 5 gives 1 + 80 + 19 = 100 copies.
                count += ((source[in++] & 0xff) << 4) + MAX_SHORT_RUN + 1;
                break;
            case COMMAND_LONG_PATTERN:
                offset = count + ((source[in++] & 0xff) << 4) + MIN_COUNT;
                count = (source[in++] & 0xff) + MAX_SHORT_PATTERN + 1;
                break;
            default:
                // Example: bytes 0x55, 0x02 give offset 5 + 32 + 3 = 40 and count 5.
                offset = count + ((source[in++] & 0xff) << 4) + MIN_COUNT;
                count = command;
                break;
            }
            // The check comes before writing, so an overflowing item writes none of its bytes,
            // while earlier items stay in target.
            if (out + count > outEnd) {
                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
            }
            if (0 == offset) {
                Arrays.fill(target, out, out + count, source[in++]);
                out += count;
            }
            else {
                // A reference may reach back only into output of this call, never before
                // targetOffset.
                if (out - offset < targetOffset) {
                    return StatusCode.STATUS_CODE_INVALID_FORMAT;
                }
                // Bytes are copied one at a time so that a count above offset repeats bytes
                // written earlier in the same item. A bulk copy such as System.arraycopy would
                // copy the old bytes instead.
                for (int i = 0; i < count; ++i, ++out) {
                    target[out] = target[out - offset];
                }
            }
        }

        targetLength[0] = out - targetOffset;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * Written low byte first, matching what decompress reads.
     */
    private static void writeControlWord(byte[] target, int index, int controlBits) {
        target[index] = (byte)controlBits;
        target[index + 1] = (byte)(controlBits >> 8);
    }
}
