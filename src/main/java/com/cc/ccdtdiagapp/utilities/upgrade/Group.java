/*
 * Holds one contiguous run of firmware bytes with its start address and serves it in packets of at
 * most 512 bytes. UpdateGroup prepends an 8-byte header of address then data length, so packet 0
 * begins with that header.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.utilities.parser.Converter;

import java.util.ArrayList;
import java.util.List;

public class Group {
    public static final int MAX_PACKET_SIZE = 512;
    public int Address;
    public ArrayList<Byte> Data = null;

    public Group() {
        this.Data = new ArrayList<Byte>();
    }

    public int PacketCount() {
        // Rounds up, e.g. 1032 bytes give 3 packets, the last holding 8.
        return (int) Math.ceil((double) this.Data.size() / MAX_PACKET_SIZE);
    }

    public void UpdateGroup() {
        // Prefix the data with its address followed by its length
        byte[] addressBytes = Converter.uint32ToByte(this.Address);
        // The length is taken before any insert, so it counts data bytes only, and it goes in
        // first so the address lands ahead of it.
        insertIntoList(this.Data, 0, Converter.uint32ToByte(this.Data.size()));
        insertIntoList(this.Data, 0, addressBytes);
    }

    public byte[] GetPacket(int part) {
        int start = part * MAX_PACKET_SIZE;
        int end = start + MAX_PACKET_SIZE;
        end = end >= this.Data.size() ? this.Data.size() : end;
        // The last packet may be short; a part starting exactly at the end returns an empty array,
        // and one starting beyond it makes subList throw.
        List<Byte> subData = this.Data.subList(start, end);
        int size = subData.size();
        byte[] packet = new byte[size];
        for (int i = 0; i < size; i++) {
            packet[i] = subData.get(i);
        }
        return packet;
    }

    /**
     * Every byte is inserted at the same index, so the bytes end up in reverse order of the array.
     */
    private void insertIntoList(List<Byte> list, int start, byte[] value) {
        for (int j = 0; j < value.length; ++j) {
            list.add(start, value[j]);
        }
    }
}
