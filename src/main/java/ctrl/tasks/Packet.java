/*
 * Builds outgoing binary frames and reassembles incoming frames byte by byte, keeping both kinds
 * in the raw list as unsigned byte values. A frame holds a two-byte start marker, destination and
 * source addresses, a 16-bit type, a sequence number, a completion code, a 16-bit body length, the
 * body from offset 12, and a 32-bit checksum in the last four bytes. The static builders return
 * frames whose sequence and checksum are zero, so assignSeq must run before sending to write both.
 * Incoming bytes go through append until isComplete; check then reports the checksum result, and
 * the decode methods read typed content from the body.
 */
package ctrl.tasks;

import codes.BiteMatrix;

import ctrl.MAIN;
import ctrl.UpgradeInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rep.Database;
import rep.Parameter;
import rep.Record;

import util.CRC;
import util.Common;
import util.Time;
import util.XPrintF;

/**
 * Класс для работы с закодированными бинарными пакетами
 *
 */
public class Packet {
    /*
     * Результат проверки контрольной суммы
     */
    public static enum Check {
        /**
         * Unknown until calcCRC computes a checksum or assignSeq sets one.
         */
        Unknown, Valid, Invalid;
    }

    public static enum Error {
        OK(0), Unknown(1), WrongPacketLength(2), PacketLengthMismatch(3), CRCMismatch(4), UnsupportedFunction(5), InvalidPageIdx(
            6), ProgrammingError(7), WrongFirmware(8), InvalidErrorCode(255);
        int id;

        private Error(int id) {
            this.id = id;
        }

        /**
         * Linear search over the codes; an id with no matching constant, such as 9, maps to
         * InvalidErrorCode rather than null.
         */
        public static Error get(int errorId) {
            for (Error e : values()) {
                if (e.id == errorId)
                    return e;
            }
            return InvalidErrorCode;
        }
    };

    /*
     * Типы пакетов
     */
    public static enum Type {
        EMPTY(0), Ok(1), Error(2), AccessDenied(3), SaveSettings(5), RadioExecuteCmd(6), ADCReset(7), ModemExecuteCmd(
            8), HelloQuerry(10), HelloResponse(11), ParamQuery(20), ParamValues(21), ParamValuesPart(22), RecordQuery(
                30), RecordData(31), CodesData(32), CodesQuery(33), ADCOff(34), PacketAccessCmd(35), UpgradePage(240), BootloaderCommand(
                    241), BootRecord(242), BootOk(243), BootRecordExt(244), BootloaderCommandExt(245);
        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Unknown ids fall back to EMPTY, so a frame with an unrecognised type looks the same here
         * as one with type 0.
         */
        public static Type getFromId(int id) {
            for (Type t : Type.values()) {
                if (t.getId() == id)
                    return t;
            }
            return EMPTY;
        }

        public String getName() {
            return name();
        }

        public String toString() {
            return getName() + "(" + id + ")";
        }
    }

    /**
     * Shared instance with type 0, so toString prints the fixed EMPTY form; its fields stay
     * mutable.
     */
    public static final Packet EMPTY_PACKET = new Packet();
    /*
     * Максимальная длина пакета
     */
    public static final int MAX_LEN = 1040;
    /*
     * Маркер начала пакета
     */
    public static final int[] MARKER = new int[] { 0x1A, 0x55 };

    /**
     * Copied into UpgradeInfo by decodeBootrecExt; stays -1 unless set from outside.
     */
    public int connectionIdx = -1;
    boolean isScrambled;

    int destAddress = -1;
    int srcAddress = -1;

    /**
     * Total frame size in bytes, header and checksum included; -1 until a builder sets it or
     * append has read both length bytes.
     */
    int packetLength = -1;
    int typeId = 0;
    int seq = 0;
    int resp = 0;
    /**
     * Checksum received from the wire and assembled by append; the builders leave it at 0.
     */
    long crc = 0;

    public int dest = 0;

    /**
     * Position of the next byte append expects, which selects the header field that byte fills.
     */
    int idx = 0;
    boolean complete = false;
    List<Integer> raw = new ArrayList<Integer>();

    protected boolean test = false;

    public Packet() {
        super();
    }

    public Packet setTest() {
        test = true;
        return this;
    }

    /**
     * Either flag turns on the hex and parameter dumps in assignSeq and buildParamPacket.
     */
    boolean isTest() {
        if (test || MAIN.DEBUG_PACKETS)
            return true;
        else
            return false;
    }

    public String getName() {
        return getType().getName();
    }

    public static Packet buildPacket(Type type) {
        return buildPacket(type, null);
    }

    /**
     * Строит пакет сообщения с заданными типом и телом сообщения
     *
     * @param 'type'
     *            - тип сообщения
     * @param 'bodyList'
     *            - тело сообщения
     * @return - закодированное в бинарном пакете сообщение
     */
    public static Packet buildPacket(Type type, List<Integer> bodyList) {
        return buildPacket(type, bodyList, false);
    }

    public static Packet buildPacket(Type type, List<Integer> bodyList,
        boolean isScrambled) {
        Packet packet = new Packet();
        packet.raw = new ArrayList<Integer>();
        Integer[] body = null;
        if (bodyList != null) {
            body = new Integer[bodyList.size()];
            body = bodyList.toArray(body);
        } else {
            body = new Integer[] {};
        }

        // Bit 7 of the destination byte marks a scrambled frame; the isScrambled field itself is
        // not set here.
        packet.destAddress = MAIN.DEVICE_ADDRESS | (isScrambled ? 0x80 : 0x00);
        packet.srcAddress = MAIN.TERMINAL_ADDRESS;
        packet.typeId = type.getId();
        int bodyLen = body != null ? body.length : 0;
        // 12 header bytes plus 4 checksum bytes, so a 3-byte body gives a 19-byte frame.
        packet.packetLength = 4 + 12 + bodyLen;

        for (int marker : MARKER) { // обрамляющий маркер
            packet.raw.add(marker);
        }
        packet.raw.add(packet.destAddress & 0xff); // адрес приемника
        packet.raw.add(packet.srcAddress & 0xff); // адрес источника
        packet.raw.add(packet.typeId & 0xff); // тип сообщения
        // Multi-byte fields are written low byte first, the same order append uses to reassemble
        // them.
        packet.raw.add(packet.typeId >> 8 & 0xff);
        packet.raw.add(0x00); // порядковый номер пакета
        packet.raw.add(0x00);
        packet.raw.add(0x00); // код завершения
        packet.raw.add(0x00);
        packet.raw.add(bodyLen & 0xff); // длина тела сообщения
        // Only three bits of the high byte are kept, so the length field can express at most 2047.
        packet.raw.add(bodyLen >> 8 & 0x07);
        if (body != null) {
            for (int value : body) {
                packet.raw.add(value); // тело сообщения
            }
        }
        // Checksum placeholder, filled in by assignSeq once the sequence number is known.
        packet.raw.add(0x00); // контрольная сумма
        packet.raw.add(0x00);
        packet.raw.add(0x00);
        packet.raw.add(0x00);
        return packet;
    }

    public Error getError() {
        // Only Error frames carry a code, and the code is the first body byte at offset 12.
        if (typeId != Type.Error.id || raw == null)
            return null;
        return Error.get(raw.get(12));
    }

    /**
     * Собирает пакет с командой загрузчика
     */
    public static Packet buildBootloaderCommand(long command) {
        return buildPacket(Type.BootloaderCommand,
            Common.breakLong(command));
    }

    /**
     * Собирает пакет с расширенной командой загрузчика (с текущим временем)
     */
    public static Packet buildBootloaderCommandExt(long command, long ext) {
        long seconds = Time.DateTime2Sec(new Date());
        XPrintF.xprintfn("buildBootloaderCommandExt Time:" + new Date() + "  sec: "
            + seconds);
        List<Integer> data = new ArrayList<Integer>();
        // The body holds three values in this order: current time in seconds, command, extension.
        data.addAll(Common.breakLong(seconds));
        data.addAll(Common.breakLong(command));
        data.addAll(Common.breakLong(ext));
        Packet packet = buildPacket(Type.BootloaderCommandExt,
            data);

        XPrintF.xprintfn(Common.colorRed, "%08x %08x %08x %s", seconds, command, ext,
            Time.sec2TimeDate(seconds, 2000));
        // Reading back at offsets 0, 4 and 8 assumes each breakLong call added four entries, so
        // this line echoes the encoded values for comparison with the line above.
        XPrintF.xprintfn(Common.colorRed, "%08x %08x %08x", Common.buildLong(data, 0),
            Common.buildLong(data, 4), Common.buildLong(data, 8), ext);

        return packet;
    }

    /**
     * Назначает порядковый номер пакета и генерирует проверочный код
     *
     * @param seq
     */
    public void assignSeq(int seq) {
        // Does nothing on a frame shorter than header plus checksum or shorter than its declared
        // length, leaving seq and the checksum unchanged.
        if (raw.size() < 16 || raw.size() < packetLength)
            return;
        this.seq = seq;
        raw.set(6, seq & 0xff);
        raw.set(7, seq >> 8 & 0xff);
        // The checksum covers the sequence bytes, so they must be written before it is computed.
        long crc = calcCRC();
        // Stored low byte first in the last four positions.
        raw.set(packetLength - 4, (int)(crc & 0xff));
        raw.set(packetLength - 3, (int)(crc >> 8 & 0xff));
        raw.set(packetLength - 2, (int)(crc >> 16 & 0xff));
        raw.set(packetLength - 1, (int)(crc >> 24 & 0xff));
        // calcCRC compared its result against the crc field, which is 0 for built frames, so it
        // may have set Invalid; the bytes just written match the computed value, so the state is
        // forced to Valid.
        check = Check.Valid;
        if (isTest()) {
            XPrintF.xprintf("Raw: ");
            for (int i : raw) {
                XPrintF.xprintf(Common.colorBlue, String.format("%02x", (i & 0xff)));
            }
            XPrintF.xprintfn(" ");
        }
    }

    /**
     * Возвращает значение контрольной суммы пакета
     *
     * @return
     */
    private long calcCRC() {
        // Returns -1 when the list is longer than the declared length; a shorter list is padded
        // with zeros by the array below.
        if (raw.size() > packetLength)
            return -1;

        byte ba[] = new byte[packetLength];
        int i = 0;
        for (int value : raw) {
            ba[i++] = (byte)(value & 0xff);
        }
        // The checksum slot is zeroed so the stored checksum never feeds into its own calculation.
        for (i = packetLength - 4; i < ba.length; i++) {
            ba[i] = 0;
        }

        long ccrc = 0xffffffffL;
        // Words are read little-endian in steps of 4 over everything before the checksum. When
        // that part is not a multiple of 4, the last word runs into the zeroed slot. For example,
        // a 1-byte body gives length 17 and words at 0, 4, 8 and 12, and the last word uses byte
        // 12 plus three zero bytes.
        for (i = 0; i < ba.length - 4; i += 4) {
            long k = ba[i] & 0xff | (ba[i + 1] & 0xff) << 8
                | (ba[i + 2] & 0xff) << 16 | (long)(ba[i + 3] & 0xff) << 24;
            ccrc = CRC.calc(ccrc, k);
        }
        // As a side effect, check is set by comparing against the crc field, which append fills
        // before it calls this method.
        if (ccrc == crc)
            check = Check.Valid;
        else
            check = Check.Invalid;

        return ccrc;
    }

    Check check = Check.Unknown;

    public Check check() {
        return check;
    }

    /**
     * Добавляет байт в пакет
     *
     * @param x
     *            - значение byte
     * @return - обновленный пакет сообщения
     */
    public Packet append(int x) {
        // Any rejected byte clears this flag, and the method then returns null. The byte still
        // stays in raw and idx still advances, so callers must drop the frame after a null result.
        boolean res = true;
        raw.add(x);

        switch (idx) {
        case 0:
        case 1:
            // x is expected as an unsigned byte in 0..255.
            if (x != MARKER[idx])
                res = false;
            break;
        case 2:
            destAddress = x;
            break;
        case 3:
            srcAddress = x;
            break;
        case 4:
            typeId = x;
            break;
        case 5:
            typeId |= x << 8;
            break;
        case 6:
            seq = x;
            break;
        case 7:
            seq |= x << 8;
            break;
        case 8:
            resp = x;
            break;
        case 9:
            resp |= x << 8;
            break;
        case 10:
            packetLength = x;
            break;
        case 11:
            packetLength = packetLength | x << 8;
            // The wire field counts only the body, so 16 is added; a 10-byte body gives 26.
            packetLength += 16; // заголовок и контрольная сумма
            // Rejects frames whose body exceeds 262 bytes.
            if (packetLength > 278)
                res = false;
            break;
        default:
            // Reached only after case 11 has set packetLength, because the default branch starts
            // at idx 12.
            if (idx >= packetLength) {
                res = false;
                XPrintF.xprintfn("Packet len fail idx:" + idx + " len:" + packetLength);
                break;
            }
            if (idx >= packetLength - 4) {
                // сдвиг сводится к 0, 8, 16, 24 за счет маскирования величины сдвига
                int shift = (idx - packetLength) << 3;
                // The mask removes the sign extension that appears when a byte of 0x80 or more is
                // shifted by 24.
                crc |= 0xFFFFFFFFL & (x << shift);
                // On the last byte the frame is marked complete, and the early return leaves idx
                // where it is.
                if (idx == packetLength - 1) {
                    complete = true;
                    long ccrc = calcCRC();
                    check = (ccrc == crc ? Check.Valid : Check.Invalid);
                    return this;
                }
            }
        }
        idx++;
        return res ? this : null;
    }

    public String printPacket(int idx, int dir) {
        // Line format is the timestamp, a middle dot, an optional [idx], the direction character,
        // another middle dot, and then the bytes in hex inside braces.
        StringBuilder sb = new StringBuilder(Time.timestamp());
        sb.append(idx < 0 ? String.format("\u00B7%c\u00B7{", dir)
            : String.format("\u00B7[%d]%c\u00B7{", idx, dir));
        byte[] ba = getByteArray();
        for (int i = 0; i < ba.length; i++) {
            // A negative byte formatted with %02x yields its unsigned two-digit form; for example,
            // -1 gives ff.
            sb.append(String.format("%02x", ba[i]));
        }
        // K marks a valid checksum and N anything else, followed by the byte count and type name,
        // as in [K19Ok].
        sb.append(String.format("}[%c%d%s]", check == Check.Valid ? 'K' : 'N',
            ba.length, Type.getFromId(typeId).name()));
        return sb.toString();
    }

    public byte[] getByteArray() {
        int i = 0;
        byte ba[] = new byte[raw.size()];
        for (int value : raw) {
            ba[i++] = (byte)(value & 0xff);
        }
        return ba;
    }

    /**
     * Декодирует данные пакета с результатами последнего бутлоадер-сеанса
     *
     * @return - значение UpgradeInfo
     */
    public UpgradeInfo decodeBootrecExt(UpgradeInfo u) {
        u.connectionIdx = connectionIdx;

        // The body starts after the 12-byte header; the fields below take twelve consecutive
        // 4-byte words at offsets 12 to 59.
        int i = 12;

        u.tim_ms = Common.buildLong(raw, i);
        i += 4;
        u.rtc_s = Common.buildLong(raw, i);
        i += 4;
        u.boot_sig = Common.buildLong(raw, i);
        i += 4;
        u.boot_ver = Common.buildLong(raw, i);
        i += 4;
        u.dev_id = Common.buildLong(raw, i);
        i += 4;
        // One word packs two values: its lowest byte is the last page index and the next byte is
        // csq.
        long x = Common.buildLong(raw, i);
        i += 4;
        u.lastPageIdx = x & 0xff;
        u.csq = (x >> 8) & 0xff;
        u.lastPageTime = Common.buildLong(raw, i);
        i += 4;
        u.cops = Common.buildLong(raw, i);
        i += 4;
        u.chipSigId = new long[3];
        for (int k = 0; k < 3; k++) {
            u.chipSigId[k] = Common.buildLong(raw, i);
            i += 4;
        }
        u.print();
        u.load((int)u.lastPageIdx);

        return u;
    }

    /**
     * Декодирует данные пакета с архивными записями
     *
     * @return - список архивных записей
     */
    public List<Record> decodeEventData() {
        try {
            // Needs at least the record count byte at offset 12.
            if (raw.size() < 13)
                return null;

            int idx = 12;
            // The count is a single byte, so at most 255 records.
            int cnt = raw.get(idx++);
            // Fixed-size list pre-filled with nulls, then filled in order by set.
            List<Record> records = Arrays.asList(new Record[cnt]);
            // Each record takes nine 4-byte words, 36 bytes. With two records they span offsets 13
            // to 84, and the trailing address word spans 85 to 88.
            for (int i = 0; i < cnt; i++) {
                long[] data = new long[9];
                for (int j = 0; j < 9; j++) {
                    data[j] = Common.buildLong(raw.subList(idx, idx + 4));
                    idx += 4;
                }
                XPrintF.xprintfn(
                    "Record data: %08x %08x %08x %08x %08x %08x %08x %08x %08x",
                    data[0], data[1], data[2], data[3], data[4], data[5],
                    data[6], data[7], data[8]);
                records.set(i, Record.newRecord(data));
            }
            long addr = Common.buildLong(raw.subList(idx, idx + 4));
            // A zero address leaves the stored readout address unchanged.
            if (addr != 0)
                Database.setReadoutAddress(addr);
            return records;
        } catch (IndexOutOfBoundsException e) {
            XPrintF.xprintfn(Color.red,
                "Record packet processing error, out of bounds exception!");
            return null;
        }
    }

    /**
     * Возвращает очередное слово (4 байта) из тела сообщения по его номеру
     *
     * @param i
     *            номер слова в теле сообщения
     * @return значение очередного слова
     */
    public long getWord(int i) {
        // Word i of the body covers bytes 12+4i to 15+4i, so word 0 is offsets 12 to 15.
        return Common.buildLong(raw.subList(12 + i * 4, 16 + i * 4));
    }

    public void setType(int type) {
        typeId = type;
    }

    public String toString() {
        return toString(false);
    }

    public String toString(boolean printFullPacketInfo) {
        // Type 0 prints a fixed form without the other fields.
        if (typeId == Type.EMPTY.id) {
            return String.format("[[0]((0)EMPTY)]");
        }
        String s = String.format(
            "[[%d]((%d)%s)a:%02x,%02x seq:%d,%d",
            packetLength, typeId, Type.getFromId(typeId), destAddress,
            srcAddress, seq, resp);
        if (printFullPacketInfo) {
            // Appends a dump of every raw byte when full info is requested.
            s += " [" + BiteMatrix.bitesToString(raw, 0, raw.size()) + "]";
        }
        return s + "]";
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getResp() {
        return resp;
    }

    public void setResp(int resp) {
        this.resp = resp;
    }

    public int getLength() {
        return packetLength;
    }

    public long getCrc() {
        return crc;
    }

    public Type getType() {
        return Type.getFromId(typeId);
    }

    public Packet print() {
        XPrintF.xprintfn("Packet:" + toString());
        return this;
    }

    /**
     * Кодирует в бинарный пакет значения параметров
     *
     * @param 'type'
     *            - тип сообщения
     * @param 'params'
     *            - список параметров
     * @return - закодированное в бинарном пакете значение параметров
     */
    public Packet buildParamPacket(Type type, List<Parameter> params) {
        // Uses only the instance's test flag and otherwise works like a static builder.
        if (isTest())
            XPrintF.xprintf(Color.LIGHT_GRAY, "\nParam packet (%d params)<", params.size());
        List<Integer> body = new ArrayList<Integer>();
        // One count byte precedes the parameter entries.
        body.add(params.size()); // количество параметров
        for (Parameter param : params) {
            if (isTest())
                XPrintF.xprintf(Color.LIGHT_GRAY, "%d %s; ", param.id, param.name());
            body.add(param.id & 0xff); // младший байт ID параметра
            body.add(param.id >> 8 & 0xff); // старший байт ID параметра
            // Only ParamValues carries the value type and encoded bytes; other types send ids
            // alone. For example, a query for two parameters has a 5-byte body.
            if (type == Type.ParamValues) { // если писать/читать значение параметра
                body.add(param.type.getId());
                for (int b : param.encode()) {
                    body.add(b);
                }
            }
        }
        if (isTest())
            XPrintF.xprintfn(Color.LIGHT_GRAY, ">");
        return buildPacket(type, body);
    }

    /**
     * Кодирует в бинарный пакет пароль
     *
     * @param 'password'
     *            - handled password string
     * @return packet for access
     */
    public static Packet getPasswordPacket(String password) {
        // The body is two fixed bytes, then the password length, then the password bytes from
        // bitesForString.
        List<Integer> body = new ArrayList<Integer>();
        body.add(5);
        body.add(0xAA);
        body.add(password.length()); // длина пароля
        body.addAll(Common.bitesForString(password));

        return buildPacket(Type.PacketAccessCmd, body);
    }
}
