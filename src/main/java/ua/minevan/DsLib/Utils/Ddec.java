/*
 * Reads values out of DER-encoded ASN.1 data by walking a compact path string, one letter per
 * element, over a Pointer cursor. DerGetElementPtr is the central walker: uppercase letters call
 * DdecEnter to step into an element and narrow the end bound, lowercase letters call DdecSkip to
 * step over one, and the last letter goes to DdecGetPtr, which checks the tag and returns a cursor
 * plus a length. DdecFindRdnSet lets a path jump to the entry in a list of SETs or SEQUENCEs whose
 * first OID matches a dotted string. The typed getters (int, OID, string, time, bool) convert that
 * cursor and length into Java values. The search-record functions walk the children of one
 * resolved element one by one.
 */
package ua.minevan.DsLib.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Ddec {
    /**
     * Cursor state for walking the children of one element: the record must come from
     * DerFindElementInit and then be advanced only through DerFindNextElement.
     */
    public static class DerSearchRec {
        /**
         * Marks the end of the enumerated contents; it is a clone of der moved forward by the
         * resolved content length.
         */
        public Pointer _p2;
        /**
         * Moving cursor on the current child; DerFindNextElement advances this same object in
         * place.
         */
        public Pointer der;
        /**
         * Total TLV size of the current child, tag and length bytes included; 0 before the first
         * step, so the first advance does not move.
         */
        public int size;
    }

    /**
     * Joins the content bytes of the consecutive TLV fragments in the first len bytes after
     * fragList's position, as for a constructed OCTET STRING. It scans twice: first to size the
     * array, then to copy. Either pass stops early at a fragment whose length is negative or
     * overruns the range. On return fragList sits after the last copied fragment.
     */
    static byte[] DdecConstructCopy(Pointer fragList, int len) {
        int len1, len2;
        int len0 = 0;
        int start = fragList.getPosition();
        while (fragList.getPosition() - start < len) {
            fragList.Next();
            len1 = DdecGetObjLen(fragList);
            // A length reaching past start + len ends the scan, so a bad fragment cannot pull
            // bytes from outside the constructed element.
            if (len1 < 0 || len1 > start + len - fragList.getPosition())
                break;
            len0 += len1;
            fragList.Next(len1);
        }
        byte[] result = new byte[len0];
        len0 = 0;
        // Rewind so the copy pass sees exactly the fragments the sizing pass counted.
        fragList.SetPosition(start);
        while (fragList.getPosition() - start < len) {
            fragList.Next();
            len2 = DdecGetObjLen(fragList);
            if (len2 < 0 || len2 > start + len - fragList.getPosition())
                break;
            fragList.CopyTo(result, len0, len2);
            len0 += len2;
            fragList.Next(len2);
        }
        return result;
    }

    /**
     * Checks that the tag at derObj suits an "enter" path letter and moves the cursor onto the
     * element's contents. It returns the new end bound: the content end for a definite length, or
     * the caller's endPos unchanged for an indefinite length. An unknown letter raises
     * derrInvalidTemplate and a tag mismatch raises derrInvalidPathType.
     */
    private static int DdecEnter(Pointer derObj, char type, int value, int endPos) throws DdecException {
        boolean valid = true;
        boolean bConstr;
        int objLen;
        int tag = derObj.Get();
        switch (type) {
            case 'E':
                // 'E' needs a non-universal class (bits 0xC0) with the constructed bit 0x20. A
                // value of -1 means no tag number was written in the path, so any such tag passes.
                // Example: 0xA3 passes E3 because 0xA3 & 0x1f = 3.
                bConstr = ((tag & 0xC0) != 0) && (((tag & 0x20) != 0));
                if (value < 0)
                    valid = bConstr;
                else
                    valid = bConstr && ((tag & 0x1f) == value);
                break;
            case 'G':
                valid = (tag == 0x03);
                break;
            case 'Q':
                valid = (tag == 0x04);
                break;
            case 'S':
                valid = (tag == 0x30);
                break;
            case 'U':
                valid = (tag == 0x31);
                break;
            case 'Y':
                valid = ((tag & 0xC0) != 0) && ((tag & 0x1f) == value);
                break;
            default:
                throw new DdecException(DdecException.derrInvalidTemplate);
        }
        if (!valid)
            throw new DdecException(DdecException.derrInvalidPathType);
        derObj.Next();
        // 0x80 is the indefinite-length marker. No end position is known, so the outer bound is
        // kept and objLen stays 0.
        if (derObj.Get() == 0x80) {
            derObj.Next();
            objLen = 0;
        } else {
            objLen = DdecGetObjLen(derObj);
            endPos = derObj.getPosition() + objLen;
        }
        // Entering a non-empty BIT STRING also skips its leading unused-bits byte, so the cursor
        // lands on the first data byte.
        if ((type == 'G') && (objLen > 0))
            derObj.Next();
        return endPos;
    }

    /**
     * Handles the a/f/F/j path letters. It opens the container, reads a dotted OID from the path,
     * then walks the entries until one starts with that OID. It returns the path index after the
     * OID and the end of the matching entry. The cursor is left just after the matching OID, so
     * the next path letter addresses the value that follows it. No match raises
     * derrInvalidPathType.
     */
    private static Two<Integer, Integer> DdecFindRdnSet(Pointer derElement, char type, int safeIndex, String der_path, int endPos) throws DdecException {
        int oid_len = 0, setEndPos = 0, atvEndPos = 0;
        byte[] oid_value2;
        boolean is_set;
        // OR-ing 0x20 lowercases the letter, so 'F' is handled like 'f'.
        switch (type | 0x20) {
            case 0x61: //'a':
                DdecEnter(derElement, 'U', -1, endPos);
                break;

            case 0x66: //'f':
                endPos = DdecEnter(derElement, 'S', -1, endPos);
                break;
            case 0x6a: //'j':
                // For 'j', the digits right after the letter give the context tag number to enter.
                // No digits leaves -1, which accepts any constructed context or application tag.
                oid_len = -1;
                while (safeIndex < der_path.length() && der_path.charAt(safeIndex) >= '0' && der_path.charAt(safeIndex) <= '9') {
                    if (oid_len == -1)
                        oid_len = 0;
                    oid_len = oid_len * 10 + (der_path.charAt(safeIndex) - '0');
                    safeIndex++;
                }
                DdecEnter(derElement, 'E', oid_len, endPos);
        }
        // A ':' between the letter and the OID is optional, and spaces after it are skipped.
        if ((safeIndex < der_path.length() && der_path.charAt(safeIndex) == ':'))
            safeIndex++;
        /*oid parsing*/
        while ((safeIndex < der_path.length()) && (der_path.charAt(safeIndex) == ' ')) safeIndex++;
        oid_len = 0;
        // The OID text runs as long as the characters are digits or dots, so the next path letter
        // must follow a space or another non-digit.
        while (((safeIndex + oid_len) < der_path.length()) && ((der_path.charAt(safeIndex + oid_len) == '.') || (( der_path.charAt(safeIndex + oid_len)>='0') && (der_path.charAt(safeIndex + oid_len)<='9'))))
            oid_len++;
        oid_value2 = DerOidstrToOctets(der_path.substring(safeIndex, safeIndex + oid_len));
        // The first entry decides the layout for the whole walk. SET-wrapped entries are SET {
        // SEQUENCE { OID, value } }; otherwise each entry is a bare SEQUENCE starting with an OID.
        is_set = derElement.getPosition() < endPos && derElement.Get() == 0x31;
        while (derElement.getPosition() < endPos) {
            if (!is_set) {
                setEndPos = DdecEnter(derElement, 'S', -1, setEndPos);
            } else {
                setEndPos = DdecEnter(derElement, 'U', -1, setEndPos);
                atvEndPos = DdecEnter(derElement, 'S', -1, atvEndPos);
            }
            // Only a leading OBJECT IDENTIFIER (tag 0x06) is compared. It must match in both
            // encoded length and bytes.
            if (derElement.Get() == 0x06) {
                derElement.Next();
                int objLen = DdecGetObjLen(derElement);
                if (objLen == oid_value2.length) {
                    if (derElement.CompareTo(oid_value2)) {
                        derElement.Next(objLen);
                        return new Two<>(safeIndex + oid_len, setEndPos);
                    }
                }
            }
            // On a mismatch, jump to the end of this entry so the next loop pass reads the next
            // sibling.
            derElement.SetPosition(setEndPos);
        }
        throw new DdecException(DdecException.derrInvalidPathType);
    }

    /**
     * Reads the length octets of a TLV. The cursor must already be past the tag byte, and it is
     * left on the first content byte. Short form returns the byte itself; long form returns the
     * next 1 to 4 bytes read big-endian. Example: 82 01 2C gives 0x012C = 300. More than four
     * length bytes returns 0.
     */
    private static int DdecGetObjLen(Pointer derElement) {
        int objLen, total_len, tag;
        tag = derElement.Get();
        derElement.Next();
        if ((tag & 0x80) == 0)
            return tag;
        // For indefinite length, the nested TLVs are measured up to a 00 tag without moving
        // derElement. The total starts at 2 to count the 00 00 end-of-contents pair. A zero-size
        // child, or a missing second 00, returns 0.
        if ((tag & 0xff) == 0x80) {
            boolean bytscan_ok = true;
            total_len = 2;
            Pointer bytePtr = derElement.ClonePos(0);
            while (bytePtr.Get() != 0 && bytscan_ok) {
                objLen = DerGetTotalSize(bytePtr);
                bytscan_ok = (objLen != 0);
                total_len += objLen;
                bytePtr.Next(objLen);
            }
            if (!bytscan_ok || bytePtr.Get(1) != 0)
                return 0; //# fail
            return total_len;
        }
        objLen = tag & 0x7f;
        if (objLen > 4)
            return 0;
        total_len = 0;
        for (int i = 0; i < objLen; i++) {
            total_len = total_len * 256 + derElement.Get();
            derElement.Next();
        }
        return total_len;
    }

    /**
     * Checks the final path letter against the element's tag and returns a pointer and length for
     * it. Lowercase letters give the whole TLV from its tag byte; uppercase letters give only the
     * contents. The length must fit before endPos or derrOutOfBounds is raised. The returned
     * pointer is a clone, while derElement itself is left past the length bytes.
     */
    private static Two<Pointer, Integer> DdecGetPtr(Pointer derElement, char type, int value, int endPos) throws DdecException {
        boolean valid = true;
        boolean bConstr;

        int tag = derElement.Get();
        switch (type) {
            case 'G':
                valid = (tag == 0x03);
                break;
            case 'N':
                valid = (tag == 0x05);
                break;
            case 'I':
                valid = (tag == 0x02);
                break;
            case 'D':
                valid = (tag == 0x06);
                break;
            case 'E':
                bConstr = ((tag & 0xC0) != 0) && ((tag & 0x20) != 0);
                if (value < 0)
                    valid = bConstr;
                else
                    valid = bConstr && ((tag & 0x1f) == value);
                break;
            case 'S':
                valid = (tag == 0x30);
                break;
            case 'U':
                valid = (tag == 0x31);
                break;
            case 'X':
                valid = (tag != 0x00);
                break;
            case 'g':
                valid = (tag == 0x03);
                break;
            case 'i':
                valid = (tag == 0x02);
                break;
            case 'n':
                valid = (tag == 0x05);
                break;
            case 'd':
                valid = (tag == 0x06);
                break;
            case 'e':
                bConstr = ((tag & 0xC0) != 0) && ((tag & 0x20) != 0);
                if (value < 0) {
                    valid = bConstr;
                } else {
                    valid = bConstr && ((tag & 0x1f) == value);
                }
                break;
            case 's':
                valid = (tag == 0x30);
                break;
            case 'u':
                valid = (tag == 0x31);
                break;
            case 'Y':
                valid = ((tag & 0xC0) != 0) && ((tag & 0x1f) == value);
                break;
            case 'y':
                valid = ((tag & 0xC0) != 0) && ((tag & 0x1f) == value);
                break;
            case 'x':
                valid = (tag != 0);
                break;
            case 'R':
                valid = (tag == 0x09);
                break;
            case 'Q':
                // Masking 0xDF clears the constructed bit, so both primitive 0x04 and constructed
                // 0x24 OCTET STRING pass.
                valid = ((tag & 0xDF) == 0x04);
                break;
            case 'r':
                valid = (tag == 0x09);
                break;
            case 'q':
                valid = ((tag & 0xDF) == 0x04);
                break;
            case 'B':
                valid = (tag == 0x01);
                break;
            case 'C':
                // Universal string tags: UTF8String 12, Numeric, Printable, T61, Videotex, IA5 (18
                // to 22), Graphic, Visible, General, Universal (25 to 28) and BMPString 30.
                valid = (tag == 12)
                        || (tag == 18)
                        || (tag == 19)
                        || (tag == 20)
                        || (tag == 21)
                        || (tag == 22)
                        || (tag == 25)
                        || (tag == 26)
                        || (tag == 27)
                        || (tag == 28)
                        || (tag == 30);
                break;
            case 'b':
                valid = (tag == 0x01);
                break;
            case 'c':
                valid = (tag == 12)
                        || (tag == 18)
                        || (tag == 19)
                        || (tag == 20)
                        || (tag == 21)
                        || (tag == 22)
                        || (tag == 25)
                        || (tag == 26)
                        || (tag == 27)
                        || (tag == 28)
                        || (tag == 30);
                break;
            case 'T':
                // Either UTCTime (23) or GeneralizedTime (24).
                valid = (tag == 24) || (tag == 23);
                break;
            case 't':
                valid = (tag == 24) || (tag == 23);
                break;
            case 'Z':
                valid = (tag == 0x0A);
                break;
            case 'z':
                valid = (tag == 0x0A);
                break;
            default:
                throw new DdecException(DdecException.derrInvalidTemplate);
        }
        if (!valid)
            throw new DdecException(DdecException.derrInvalidType);
        // startPos is taken before the tag byte, so lowercase types can add the header size back
        // onto the content length.
        int startPos = derElement.getPosition();
        derElement.Next();
        int objLen = DdecGetObjLen(derElement);
        if (type >= 0x61) {
            // lowercase types return the whole TLV, uppercase only the contents
            objLen += (derElement.getPosition() - startPos);
        } else {
            if (tag == 0x03) {
                // skip the unused-bits byte of a BIT STRING
                derElement.Next();
                objLen--;
            }
            startPos = derElement.getPosition();
        }
        // Rejects a negative length and a length that runs past the current bound, such as a child
        // that claims more bytes than its parent holds.
        if (objLen < 0 || objLen > endPos - startPos)
            throw new DdecException(DdecException.derrOutOfBounds);
        Pointer derList = derElement.ClonePos(0);
        derList.SetPosition(startPos);
        // Constructed OCTET STRING or tagged contents are flattened into one fresh buffer. The
        // result then points at a separate array whose length is the joined fragment length, not
        // objLen.
        if (((tag & 0x20) != 0) && ((type == 'Q') || (type == 'Y'))) {
            byte[] arr = DdecConstructCopy(derList, objLen);
            derList = new Pointer(arr);
            return new Two<>(derList, arr.length);
        } else {
            return new Two<>(derList, objLen);
        }
    }

    /**
     * Steps back from a content pointer to its tag byte, counting one extra length byte for each
     * threshold objLen passes. This assumes the length used the shortest form. Example: objLen 300
     * passes 0x7f and 0xff, giving two Prev calls plus Prev(2); the tag is 4 bytes back, matching
     * 82 01 2C.
     */
    private static int DdecPickTag(Pointer pointer0, int objLen) {
        Pointer derList = pointer0.ClonePos(0);
        if (objLen > 0x7f) derList.Prev();
        if (objLen > 0xff) derList.Prev();
        if (objLen > 0xffff) derList.Prev();
        if (objLen > 0xffffff) derList.Prev();

        int result = derList.Prev(2).Get();
        return result;
    }

    /**
     * Steps over elements for a lowercase path letter. 'x' with a positive value skips that many
     * elements of any nonzero tag; every other case skips one. A tag mismatch raises
     * derrInvalidPathType, unless the letter had the 'o' prefix, in which case it returns at once
     * without moving.
     */
    private static void DdecSkip(Pointer derElement, char type, int value, boolean is_optional, int endPos) throws DdecException {
        boolean valid;
        boolean bConstr;
        // Example: "x3" gives max = 3, so three siblings are passed. "x" alone leaves value at -1
        // and skips one.
        for (int i = 1, max = ((type == 'x') && (value > 0)) ? value : 1; i <= max; i++) {
            if (derElement.getPosition() >= endPos)
                throw new DdecException(DdecException.derrOutOfBounds);
            int tag = derElement.Get();
            switch (type) {
                case 'g':
                    valid = (tag == 0x03);
                    break;
                case 'n':
                    valid = (tag == 0x05);
                    break;
                case 'i':
                    valid = (tag == 0x02);
                    break;
                case 'd':
                    valid = (tag == 0x06);
                    break;
                case 'e':
                    bConstr = ((tag & 0xC0) != 0) && ((tag & 0x20) != 0);
                    if (value < 0) {
                        valid = bConstr;
                    } else {
                        valid = bConstr && ((tag & 0x1f) == value);
                    }
                    break;
                case 'x':
                    valid = (tag != 0x00);
                    break;
                case 'y':
                    valid = ((tag & 0xC0) != 0) && ((tag & 0x1f) == value);
                    break;
                case 'r':
                    valid = (tag == 0x09);
                    break;
                case 'q':
                    valid = (tag == 0x04);
                    break;
                case 'c':
                    valid = (tag == 12)
                            || (tag == 18)
                            || (tag == 19)
                            || (tag == 20)
                            || (tag == 21)
                            || (tag == 22)
                            || (tag == 25)
                            || (tag == 26)
                            || (tag == 27)
                            || (tag == 28)
                            || (tag == 30);
                    break;
                case 'z':
                    valid = (tag == 10);
                    break;
                case 's':
                    valid = (tag == 48);
                    break;
                case 'u':
                    valid = (tag == 49);
                    break;
                case 'b':
                    valid = (tag == 1);
                    break;
                case 't':
                    valid = (tag == 23) || (tag == 24);
                    break;
                default:
                    throw new DdecException(DdecException.derrInvalidTemplate);
            }
            if (valid) {
                derElement.Next();
                // The skip covers tag, length bytes and contents, because DdecGetObjLen leaves the
                // cursor on the first content byte.
                derElement.Next(DdecGetObjLen(derElement));
            } else {
                if (is_optional) {
                    return;
                }
                throw new DdecException(DdecException.derrInvalidPathType);
            }
        }
    }

    /**
     * @param oidStr e.g. 1.2.3.4.5
     * @return byte array containing the DER encoding of the given OID, or null if the OID string yields no octets
     */
    public static byte[] DerEncodeOid(String oidStr) {
        // Builds a complete OID TLV: tag 0x06, a single length byte, then the base-128 arcs.
        byte[] oidBytes = DerOidstrToOctets(oidStr);
        if (oidBytes.length == 0)
            return null;

        byte[] result = new byte[oidBytes.length + 2];
        result[0] = 0x06;
        // The length is written as one byte, the short form, which holds only values up to 127.
        result[1] = (byte) oidBytes.length;
        System.arraycopy(oidBytes, 0, result, 2, oidBytes.length);
        return result;
    }

    /**
     * Calls a static callback for each child of the element the path resolves to. Each call gets a
     * Two of the caller's context and the current child pointer. That pointer object is advanced
     * in place by the next step, so anything taken from it must be copied during the callback.
     */
    private static void DerEnumElements(byte[] der, String path, Method callback, Pointer optionalContext) throws InvocationTargetException, IllegalAccessException, DdecException {
        DerSearchRec dsr = DerFindFirstElement(der, path);
        while (dsr != null) {
            if (callback != null)
                callback.invoke(null, new Two<>(optionalContext, dsr.der));
            dsr = DerFindNextElement(dsr);
        }
    }

    /**
     * Resolves the path to an element and builds a record for enumerating what it covers. Use an
     * uppercase final letter to get contents. Any path error returns null instead of throwing.
     */
    public static DerSearchRec DerFindElementInit(Pointer element, String path) {
        Two<Pointer, Integer> x;
        try {
            x = DerGetElementPtr(element, path);
        } catch (DdecException e) {
            return null;
        }
        DerSearchRec dsr = new DerSearchRec();
        dsr.der = x.first;
        // The end marker is placed at the resolved start plus its length, such as the end of a
        // SEQUENCE's contents.
        dsr._p2 = x.first.ClonePos(x.second);
        dsr.size = 0;
        return dsr;
    }


    public static DerSearchRec DerFindElementInit(byte[] buf, String path) {
        return DerFindElementInit(new Pointer(buf), path);
    }

    /*
     * An alternative "long search" API for enumeration over DER elements. The result of init function is
     * a search structure which is then passed on to a pair of functions which find the first/next element.
     * The element is referenced via the search structure as a pair of
     * result.der, result.size
     */
    public static DerSearchRec DerFindFirstElement(Pointer element, String path) {
        // Returns null when the path does not resolve or the range is empty; otherwise it returns
        // the record positioned on the first child.
        return DerFindNextElement(DerFindElementInit(element, path));
    }


    public static DerSearchRec DerFindFirstElement(byte[] der, String path) {
        return DerFindFirstElement(new Pointer(der), path);
    }


    /**
     * Moves past the current child by its recorded size, then reads the size of the next one. It
     * returns null at the end marker or at a 00 byte, which ends the walk at an end-of-contents
     * pair. The same record object is returned, mutated.
     */
    public static DerSearchRec DerFindNextElement(DerSearchRec searchInfo) {
        if (searchInfo == null)
            return null;
        searchInfo.der.Next(searchInfo.size);
        if (searchInfo.der.getPosition() >= searchInfo._p2.getPosition())
            return null;
        if (searchInfo.der.Get() == 0)
            return null;
        searchInfo.size = DerGetTotalSize(searchInfo.der);
        return searchInfo;
    }

    public static boolean DerIsOidInCsvList(byte[] der, String csv_oids) {
        return DerIsOidInCsvList(new Pointer(der), csv_oids);
    }

    /**
     * True only when the element at derElement is itself an OID and its dotted text equals one of
     * the list entries exactly. A null list or a decode failure gives false.
     */
    public static boolean DerIsOidInCsvList(Pointer derElement, String csv_oids) {
        String oid;
        if (csv_oids == null)
            return false;

        try {
            oid = DerGetElementOid(derElement, "D");
        } catch (DdecException e) {
            return false;
        }

        // Commas and spaces both separate entries. Example: "1.2.3, 1.2.4" splits into "1.2.3",
        // "", "1.2.4", and the empty piece never equals a decoded OID.
        String[] oids = csv_oids.split("[, ]");
        for (String oid_from_list : oids)
            if (oid_from_list.equals(oid))
                return true;
        return false;
    }

    /**
     * Encodes dotted OID text into base-128 arcs without tag or length. Example: "1.2.840" gives
     * 2A (1*40+2 = 42) then 86 48, since 840 = 6*128 + 72.
     */
    private static byte[] DerOidstrToOctets(String strOID) {
        ArrayList<Byte> result = new ArrayList<>();

        // The first arc is read as a single digit, and parsing starts at index 2 to skip that
        // digit and its dot.
        int oidVal = strOID.charAt(0) - '0';
        int len = strOID.length();
        for (int i = 2; i < len; ) {
            int oidStep = 0;
            while ((i < len) && (strOID.charAt(i) != '.')) {
                oidStep = oidStep * 10 + (strOID.charAt(i) - '0');
                i++;
            }
            i++;

            // Only the first parsed number is merged with the first arc (first*40 + second);
            // oidVal is then set to -1 so later arcs are left as they are.
            if (oidVal >= 0)
                oidStep += oidVal * 40;
            // Writes the 7-bit groups from the top down with the continuation bit set. The
            // unmasked shifted value is tested so that middle zero groups still appear once a
            // higher group is present. Example: 16384 gives 81 80 00.
            for (int l = 4; l >= 1; l--) {
                int b = oidStep >> (l * 7);
                if (b != 0)
                    result.add((byte) ((b & 0x7f) | 0x80));
            }

            result.add((byte) (oidStep & 0x7f));
            oidVal = -1;
        }
        byte[] resultArray = new byte[result.size()];
        for (int i = 0, resultSize = resultArray.length; i < resultSize; i++)
            resultArray[i] = result.get(i);
        return resultArray;
    }

    public static void DerGetElementBigInt(byte[] der, String path, byte[] targetBuf) throws DdecException {
        DerGetElementBigInt(new Pointer(der), path, targetBuf);
    }

    /**
     * Copies an INTEGER into targetBuf least significant byte first, sign-extended to the buffer's
     * full length. Example: content FF 7F reverses to 7F FF, and with a 4-byte target this becomes
     * 7F FF FF FF, which is -129. Empty contents, or contents longer than the target, raise
     * derrOutOfBounds.
     */
    public static void DerGetElementBigInt(Pointer element, String der_path, byte[] targetBuf) throws DdecException {
        byte[] buf = DerGetElementReverse(element, der_path);
        if (buf.length == 0 || buf.length > targetBuf.length)
            throw new DdecException(DdecException.derrOutOfBounds);
        // After reversal the last byte is the original most significant byte, so its top bit is
        // the sign.
        boolean bNeg = (buf[buf.length - 1] & 0x80) != 0;
        int val = bNeg ? -1 : 0;
        for (int i = 0; i < targetBuf.length; i++)
            targetBuf[i] = (byte) val;
        System.arraycopy(buf, 0, targetBuf, 0, buf.length);
    }

    public static byte[] DerGetElementBitstring(byte[] der, String path) throws DdecException {
        return DerGetElementReverse(der, path);
    }

    public static boolean DerGetElementBool(byte[] der_buf, String path) throws DdecException {
        return DerGetElementBool(new Pointer(der_buf), path);
    }

    public static boolean DerGetElementBool(Pointer element, String der_path) throws DdecException {
        byte[] buf = DerGetElementBuf(element, der_path);
        // Any nonzero first content byte counts as true.
        boolean bRes = buf[0] != 0;
        return bRes;
    }

    public static byte[] DerGetElementBuf(byte[] der_buf, String path) throws DdecException {
        return DerGetElementBuf(new Pointer(der_buf), path);
    }

    public static byte[] DerGetElementBuf(Pointer derElement, String der_path) throws DdecException {
        Two<Pointer, Integer> x = DerGetElementPtr(derElement, der_path);
        // The bytes come back in the order they are stored.
        byte[] result = x.first.Copy(x.second);
        return result;
    }

    /*
    * Get element buffer from position specified in der_path
    */
    public static byte[] DerGetElementForward(byte[] der, String path) throws DdecException {
        return DerGetElementBuf(der, path);
    }

    public static int DerGetElementInt(Pointer element, String der_path) throws DdecException {
        byte[] bytes = new byte[4];
        DerGetElementBigInt(element, der_path, bytes);
        // The bytes are little-endian after DerGetElementBigInt, so byte 0 is the low byte.
        return ((bytes[3] & 0xff) << 24) +
                ((bytes[2] & 0xff) << 16) +
                ((bytes[1] & 0xff) << 8) +
                (bytes[0] & 0xff);
    }

    public static int DerGetElementInt(byte[] der, String path) throws DdecException {
        return DerGetElementInt(new Pointer(der), path);
    }

    public static long DerGetElementInt64(byte[] der, String path) throws DdecException {
        int numBytes = 8;
        byte[] bytes = new byte[numBytes];
        DerGetElementBigInt(der, path, bytes);
        return ((long) (bytes[3] & 0xff) << 24) +
                ((bytes[2] & 0xff) << 16) +
                ((bytes[1] & 0xff) << 8) +
                (bytes[0] & 0xff) +
                ((long) (bytes[4] & 0xff) << 32) +
                ((long) (bytes[5] & 0xff) << 40) +
                ((long) (bytes[6] & 0xff) << 48) +
                ((long) (bytes[7] & 0xff) << 56);
    }

    /**
     * Discards the result and keeps only the check that the path resolves and the final tag
     * matches, which raises DdecException otherwise.
     */
    public static void DerGetElementNull(Pointer element, String der_path) throws DdecException {
        DerGetElementPtr(element, der_path);
    }

    public static void DerGetElementNull(byte[] der, String path) throws DdecException {
        DerGetElementNull(new Pointer(der), path);
    }

    public static byte[] DerGetElementOctets(byte[] der, String path) throws DdecException {
        return DerGetElementReverse(der, path);
    }

    public static byte[] DerGetElementOctetsLSB(byte[] der, String path) throws DdecException {
        return DerGetElementForward(der, path);
    }

    public static String DerGetElementOid(byte[] der, String path) throws DdecException {
        return DerGetElementOid(new Pointer(der), path);
    }

    /**
     * Turns an OID's content bytes into dotted text. Example: 2A 86 48 gives 42, which splits into
     * "1.2", then 6*128+72 = 840, giving "1.2.840". Empty contents raise derrInvalidValue.
     */
    public static String DerGetElementOid(Pointer derElement, String der_path) throws DdecException {
        Two<Pointer, Integer> x = DerGetElementPtr(derElement, der_path);
        Pointer pos = x.first;
        int len = x.second;

        if (len < 1)
            throw new DdecException(DdecException.derrInvalidValue);

        String result = "";
        int i = 0;
        // Each arc gathers 7-bit groups until it reaches a byte whose top bit is clear.
        while (i < len) {
            int val = 0;
            do {
                val = (val << 7) + (pos.Get(i) & 0x7f);
                i += 1;
            } while ((pos.Get(i - 1) & 0x80) != 0);

            // the first encoded value holds the first two arcs
            if (result.equals("")) {
                // The first arc is capped at 2, so a value of 80 or more leaves the excess in the
                // second arc. Example: 100 gives "2.20".
                int arc = Math.min(val / 40, 2);
                result += (char) (arc + '0');
                val -= arc * 40;
            }
            result += ("." + val);
        }

        return result;
    }

    public static String DerGetElementStr(byte[] der, String path) throws DdecException {
        return DerGetElementStr(new Pointer(der), path);
    }

    /*
     * Get string buffer from position specified in der_path
     */
    public static String DerGetElementStr(Pointer derElement, String der_path) throws DdecException {
        Two<Pointer, Integer> x = DerGetElementPtr(derElement, der_path);
        Pointer startPos = x.first;
        int elemLen = x.second;
        // The tag is found by stepping back from the contents, so an uppercase final letter is
        // expected here.
        int firstElemTag = DdecPickTag(startPos, elemLen);
        byte[] buf = startPos.Copy(elemLen);

        String result = "";

        // BMPString (0x1e) is decoded as UTF-16BE and every other string type as UTF-8. Both
        // charsets are standard in Java, so the empty-string fallback on the catch path is not
        // expected to occur.
        if (firstElemTag == 0x1e) {
            try {
                result = new String(buf, "UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                result = new String(buf, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static long DerGetElementTime(byte[] der_buf, String path) throws DdecException {
        return DerGetElementTime(new Pointer(der_buf), path);
    }

    /**
     * Parses UTCTime or GeneralizedTime contents into epoch milliseconds in GMT. Only digits up to
     * the seconds are read; any later characters are ignored.
     */
    public static long DerGetElementTime(Pointer derElement, String der_path) throws DdecException {
        byte[] buf = DerGetElementBuf(derElement, der_path);
        // Every byte is turned into its digit value, so each following Get is one decimal digit.
        for (int i = 0; i < buf.length; i++)
            buf[i] -= '0';
        Pointer bufPtr = new Pointer(buf);
        int year = bufPtr.Get();
        bufPtr.Next();
        year = year * 10 + bufPtr.Get();
        bufPtr.Next();
        // More than 13 characters means a four-digit year. The 13-character UTCTime form
        // YYMMDDHHMMSSZ maps two-digit years below 50 to 20xx and the rest to 19xx. Example:
        // "991231235959Z" gives 1999.
        if (buf.length > 13) {
            year = year * 10 + bufPtr.Get();
            bufPtr.Next();
            year = year * 10 + bufPtr.Get();
            bufPtr.Next();
        } else if (year < 50)
            year += 2000;
        else
            year += 1900;
        int month = bufPtr.Get();
        bufPtr.Next();
        month = month * 10 + bufPtr.Get();
        bufPtr.Next();
        // Calendar months count from 0, so month 12 becomes 11.
        month--;
        int day = bufPtr.Get();
        bufPtr.Next();
        day = day * 10 + bufPtr.Get();
        bufPtr.Next();
        int hour = bufPtr.Get();
        bufPtr.Next();
        hour = hour * 10 + bufPtr.Get();
        bufPtr.Next();
        int min = bufPtr.Get();
        bufPtr.Next();
        min = min * 10 + bufPtr.Get();
        bufPtr.Next();
        int sec = bufPtr.Get();
        bufPtr.Next();
        sec = sec * 10 + bufPtr.Get();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(year, month, day, hour, min, sec);
        // Clearing milliseconds removes whatever value getInstance took from the current time.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static Two<Pointer, Integer> DerGetElementPtr(byte[] der, String der_path) throws DdecException {
        return DerGetElementPtr(new Pointer(der), der_path);
    }

    /**
     * Path grammar: spaces are ignored. An 'o' prefix makes the following skip optional. Digits
     * after e/x/y/E/Y give a tag number or skip count, and '=' after Q or G is skipped. Example:
     * "S s I" enters the outer SEQUENCE, skips its first child, then returns the contents of the
     * INTEGER that follows.
     */
    public static Two<Pointer, Integer> DerGetElementPtr(Pointer optionalContext, String der_path) throws DdecException {
        boolean is_optional;
        char der_type;
        int searchIndex = 0, endPos;

        // The walk works on a clone, so the caller's pointer keeps its position.
        Pointer derElement = optionalContext.ClonePos(0);
        if (optionalContext.isNULL())
            throw new DdecException(DdecException.derrOutOfBounds);

        // The starting bound is the whole top-level TLV. If its size cannot be read (0), the walk
        // is unbounded until an inner element sets a limit.
        endPos = Integer.MAX_VALUE;
        int totalSize = DerGetTotalSize(derElement);
        if (totalSize > 0)
            endPos = derElement.getPosition() + totalSize;
        int value;
        while (true) {
            boolean inPath = searchIndex < der_path.length();
            if (inPath && ((der_path.charAt(searchIndex)) == ' ')) {
                searchIndex++;
                continue;
            }

            if (derElement.getPosition() >= endPos)
                throw new DdecException(DdecException.derrOutOfBounds);
            if (searchIndex < der_path.length() && der_path.charAt(searchIndex) == 'o') {
                is_optional = true;
                searchIndex++;
                der_type = der_path.charAt(searchIndex);
            } else {
                is_optional = false;
                der_type = der_path.charAt(searchIndex);
            }

            searchIndex++;
            value = -1;
            // '=' is accepted after Q and G, and the parsed type stays the same.
            if (der_type == 'Q' || der_type == 'G')
                if (searchIndex < der_path.length() && (der_path.charAt(searchIndex) == '=')) {
                    searchIndex++;
                }

            if ((der_type == 'e')
                    || (der_type == 'x')
                    || (der_type == 'y')
                    || (der_type == 'E')
                    || (der_type == 'Y')) {
                value = -1;
                while ((searchIndex < der_path.length()) && (der_path.charAt(searchIndex) >= '0') && (der_path.charAt(searchIndex) <= '9')) {
                    if (value == -1) {
                        value = 0;
                    }
                    value = value * 10 + (der_path.charAt(searchIndex) - '0');
                    searchIndex++;
                }
            }

            // An RDN-style search lowers endPos to the end of the matched entry, so later letters
            // cannot move past it. A path ending right after the OID returns the rest of that
            // entry.
            if ((der_type == 'a')
                    || (der_type == 'f')
                    || (der_type == 'F')
                    || (der_type == 'j')) {
                Two<Integer, Integer> vals = DdecFindRdnSet(derElement, der_type, searchIndex, der_path, endPos);
                searchIndex = vals.first;
                endPos = vals.second;
                if (searchIndex == der_path.length())
                    return new Two<>(derElement, endPos - derElement.getPosition());
                else
                    continue;
            }

            // Only the final letter resolves to a value; every earlier letter must enter or skip.
            if (searchIndex == der_path.length())
                return DdecGetPtr(derElement, der_type, value, endPos);
            // uppercase types descend into the element, lowercase ones skip it
            if ((der_type >= 'A') && (der_type <= 'Z'))
                endPos = DdecEnter(derElement, der_type, value, endPos);
            else
                DdecSkip(derElement, der_type, value, is_optional, endPos);
        }
    }

    public static byte[] DerGetElementReverse(byte[] der, String path) throws DdecException {
        return DerGetElementReverse(new Pointer(der), path);
    }

    /**
     * Same bytes as DerGetElementBuf, in reverse order, so a big-endian value comes out least
     * significant byte first.
     */
    public static byte[] DerGetElementReverse(Pointer optionalContext, String der_path) throws DdecException {
        byte[] buf = DerGetElementBuf(optionalContext, der_path);
        ArrayUtil.reverse(buf);
        return buf;
    }

    /**
     * Size of the whole TLV at the start of the buffer, header included. Example: 30 82 01 2C
     * gives 300 + 4 = 304. It returns 0 for null, for fewer than 2 bytes, for a header cut short,
     * or for more than 4 length bytes.
     */
    public static int DerGetTotalSize(byte[] tlvBuf) {
        if (tlvBuf == null)
            return 0;
        int len = tlvBuf.length;

        if (len < 2)
            return 0;

        if ((tlvBuf[1] & 0xff) < 0x80)
            return (tlvBuf[1] & 0x7f) + 2;

        // The length scan starts on the length byte at index 1; the +2 adds the tag byte and the
        // 0x80 byte.
        if ((tlvBuf[1] & 0xff) == 0x80)
            // indefinite length: scan up to the end-of-contents marker
            return DdecGetObjLen(new Pointer(tlvBuf, 1)) + 2;

        if ((tlvBuf[1] & 0xff) == 0x81 && len > 2)
            return (tlvBuf[2] & 0xff) + 3;
        if ((tlvBuf[1] & 0xff) == 0x82 && len > 3)
            return (tlvBuf[2] & 0xff) * 256 + (tlvBuf[3] & 0xff) + 4;
        if ((tlvBuf[1] & 0xff) == 0x83 && len > 4)
            return (tlvBuf[2] & 0xff) * 65536 + (tlvBuf[3] & 0xff) * 256 + (tlvBuf[4] & 0xff) + 5;
        // The top length byte is masked to 7 bits so the sum stays a positive int.
        if ((tlvBuf[1] & 0xff) == 0x84 && len > 5)
            return (tlvBuf[2] & 0x7f) * 16777216 + (tlvBuf[3] & 0xff) * 65536 + (tlvBuf[4] & 0xff) * 256 + (tlvBuf[5] & 0xff) + 6;
        return 0;
    }

    /**
     * Pointer form of the byte[] version. It reads only relative offsets, so p is not moved. It
     * has no length checks and no top-byte masking.
     */
    public static int DerGetTotalSize(Pointer p) {
        if (p.isNULL())
            return 0;

        Pointer bytePtr = p;
        int val = bytePtr.Get(1);
        if (val < 0x80)
            return 2 + (val & 0x7f);
        else if (val == 0x80)
            return 2 + DdecGetObjLen(bytePtr.ClonePos(1));
        else if (val == 0x81)
            return 3 + bytePtr.Get(2);
        else if (val == 0x82)
            return 4 + bytePtr.Get(2) * 256 + bytePtr.Get(3);
        else if (val == 0x83)
            return 5 + bytePtr.Get(2) * 65536 + bytePtr.Get(3) * 256 + bytePtr.Get(4);
        else if (val == 0x84)
            return 6 + bytePtr.Get(2) * 16777216 + bytePtr.Get(3) * 65536 + bytePtr.Get(4) * 256 + bytePtr.Get(5);
        else
            return 0;
    }

    public static boolean DerIsElementPresent(byte[] der, String path) {
        return DerIsElementPresent(new Pointer(der), path);
    }

    /**
     * Any element whose final path letter matches its tag counts as present, not only NULL. Every
     * failure gives false.
     */
    public static boolean DerIsElementPresent(Pointer der, String path) {
        try {
            DerGetElementNull(der, path);
            return true;
        } catch (DdecException e) {
            return false;
        }
    }

    /*
    * If element specified by der_path is not present, return 0 or null instead of throwing
    */
    public static int TryGetElementInt(Pointer element, String der_path) {
        // A missing element and an element whose value is 0 give the same result.
        try {
            return DerGetElementInt(element, der_path);
        } catch (DdecException e) {
            return 0;
        }
    }

    public static int TryGetElementInt(byte[] der, String path) {
        try {
            return DerGetElementInt(new Pointer(der), path);
        } catch (DdecException e) {
            return 0;
        }
    }

    /**
     * null means the path did not resolve or the final tag did not match.
     */
    public static byte[] TryGetElementBuf(Pointer element, String der_path) {
        try {
            return DerGetElementBuf(element, der_path);
        } catch (DdecException e) {
            return null;
        }
    }

    public static byte[] TryGetElementBuf(byte[] der, String path) {
        try {
            return DerGetElementBuf(new Pointer(der), path);
        } catch (DdecException e) {
            return null;
        }
    }

    /**
     * null covers both a missing element and OID contents that failed to decode.
     */
    public static String TryGetElementOid(Pointer element, String der_path) {
        try {
            return DerGetElementOid(element, der_path);
        } catch (DdecException e) {
            return null;
        }
    }

    public static String TryGetElementOid(byte[] der, String path) {
        try {
            return DerGetElementOid(new Pointer(der), path);
        } catch (DdecException e) {
            return null;
        }
    }
}
