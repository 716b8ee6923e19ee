/*
 * Builds a DER encoding in a growing byte buffer, where pStart marks the buffer start and pOut the
 * write cursor, so the bytes written are the distance between them. Primitive values (INTEGER,
 * BOOLEAN, NULL, OBJECT IDENTIFIER, BIT and OCTET STRING, tagged strings, times) are written as
 * tag, length and content in one call. Containers are opened with a Begin method, which writes the
 * tag and a one-byte length placeholder and pushes its offset. They are closed innermost first
 * with End, which patches the real length, or with SeqStop, which keeps indefinite length and
 * appends an end-of-contents marker.
 */
package ua.minevan.DsLib.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;


public
class DerEncoder
{
   // reserve kept free at the end of the buffer
   private static final int SEQ_SPARE = 30;

   /**
    * Stack of the tag offsets of open containers, used from index 1 up to seqDeep; slot 0 stays
    * unused, so at most 29 containers can be open at once.
    */
   private int[]   seqLst = new int[30];
   /**
    * Current capacity of the array behind boxPtr; enlarge raises it.
    */
   private int     boxSize = 768;

   /**
    * Owns the array; pStart and pOut are clones over it and are recreated whenever enlarge swaps
    * the array.
    */
   private Pointer boxPtr;
   private Pointer pStart;
   private Pointer pOut;
   private int     seqDeep;


   public DerEncoder()
   { 
      boxPtr = new Pointer(new byte[boxSize]);

      pStart = boxPtr.ClonePos(0);
      pOut = pStart.ClonePos(0);
   }


   /**
    * Writes a length in DER form at pOut and returns how many bytes it took: a single byte up to
    * 127, otherwise 0x80 plus the count of following big-endian bytes, then those bytes. For
    * example 300 is written as 82 01 2C and returns 3.
    */
   private int addLength(int Length)
   {

      if (Length <= 127)
      {
         pOut.Set((byte)Length);
         pOut.Next();
         return 1;
      }
      else
      {


         if (Length <= 255)
         {
            pOut.Set((byte)0x81);
            pOut.Next();
            pOut.Set((byte)Length);
            pOut.Next();
            return 2;
         }
         else if (Length <= 65535)
         {
            pOut.Set((byte)0x82);
            pOut.Next();
            pOut.Set((byte)(Length >> 8));
            pOut.Next();
            pOut.Set((byte)Length);
            pOut.Next();
            return 3;
         }
         else if (Length <= 16777215)
         {
            pOut.Set((byte)0x83);
            pOut.Next();
            pOut.Set((byte)(Length >> 16));
            pOut.Next();
            pOut.Set((byte)(Length >> 8));
            pOut.Next();
            pOut.Set((byte)Length);
            pOut.Next();
            return 4;
         }
         else
         {
            pOut.Set((byte)0x84);
            pOut.Next();
            pOut.Set((byte)(Length >> 24));
            pOut.Next();
            pOut.Set((byte)(Length >> 16));
            pOut.Next();
            pOut.Set((byte)(Length >> 8));
            pOut.Next();
            pOut.Set((byte)Length);
            pOut.Next();
            return 5;
         }
      }


   }


   /**
    * Writes an INTEGER from little-endian two's-complement bytes. Redundant sign bytes are dropped
    * from the most significant end, 00 while the next byte's top bit is clear and FF while it is
    * set, keeping at least one byte; the rest is written most significant first. For 128 the bytes
    * 80 00 00 00 trim to 80 00 and come out as 02 02 00 80; for -1 they trim to FF, giving 02 01
    * FF.
    */
   private void addSignedBigintLSB(byte[] data, int size)
   {

      enlarge(size);
      pOut.Set((byte)0x02);
      pOut.Next();

      if ((data[size-1]& 0xff &0x80) == 0)
      {
         while (size > 1  &&  data[size-1] == 0  &&  (data[size-2] & 0xff &0x80) == 0)
            size--;
      }
      else
      {
         while (size > 1  && (data[size-1] & 0xff) == 255  && (data[size-2] & 0xff &0x80) != 0)
            size--;
      }

      addLength(size);


      for (int i = size-1; i >= 0; i--)
      {
         pOut.Set(data[i]);
         pOut.Next();
      }

   }


   // Replaces the one-byte length placeholder at offset with the real length,
   // shifting the content if the encoded length needs more bytes.
   private int correctLength(int offset, int datasize)
   {
      int size;
      Pointer  pLen= new Pointer(new byte[5]);
      Pointer  pSaved;
      Pointer  pDst;
      Pointer  p   = null;

      // offset is the position of the tag, so the placeholder sits at offset+1 and content starts
      // at offset+2. The length is encoded into a five-byte scratch buffer by pointing pOut there
      // for addLength, then pOut is restored.
      pSaved = pOut;
      pOut = pLen.ClonePos(0);

      size = addLength(datasize);

      pOut = pSaved;

      p = pStart.ClonePos(offset + 2);
      pDst = p.ClonePos(size-1);

      // For a long form the content moves forward by size-1 bytes and pOut with it; UpdateData
      // copies through a fresh array, so the overlapping move keeps the bytes intact. For 200
      // content bytes the length is 81 C8, so content shifts by one and pOut advances by one.
      if ((size-1) != 0)
      {
         pOut.Next(size-1);

         pDst.UpdateData(p, datasize);
      }

      // Step back onto the placeholder and write the length bytes over it and the gap the shift
      // opened.
      p = p.Prev();
      p.UpdateData(pLen, size);

      p.Next();

      return size;

   }



   
   /**
    * Grows the buffer when fewer than size plus SEQ_SPARE bytes would stay free; callers pass only
    * the content size and write tag and length bytes on top, which come out of this spare. Growth
    * adds size plus 2048 bytes.
    */
   private void enlarge(int size)
   {
      int  curSize;
      byte[]  temp;
      int  addLen = 2048;

      curSize = getSize();

      if (curSize+size+SEQ_SPARE < boxSize)
         return;

      
      boxSize += size + addLen;

      temp = new byte[boxSize];

      // The whole old array is copied and only pStart and pOut are rebuilt over the new one, with
      // pOut at the same offset; any other Pointer cloned earlier still refers to the old array,
      // so callers clone only after calling enlarge, as addOid does.
      System.arraycopy(boxPtr.getData(), 0, temp, 0, boxPtr.getData().length);
      boxPtr = new Pointer(temp);



      pStart = boxPtr.ClonePos(0);
      pOut = boxPtr.ClonePos(curSize);

   }


   /**
    * Encodes a dotted OID string as content octets at pDst and returns how many were written. The
    * first arc is the single digit at index 0 and index 1 is skipped as its dot; that arc is
    * folded into the second as first*40+second. Each arc goes out in base 128, high groups first,
    * with 0x80 set on all but the last byte. For "1.2.840" this yields 2A 86 48.
    */
   private int oidstr2Octets(String pSrc, Pointer pDst)
   {
      int  nRes;
      int  b2;
      int  bVal;
      int  sCOff;
      
      nRes = pDst.getPosition();

      b2 = (pSrc.charAt(0)-'0');

      int i = 2;
      while (i != pSrc.length())
      {
         bVal = 0;
         sCOff = i;
         while ((sCOff != pSrc.length()) && (pSrc.charAt(sCOff) != '.'))
         {
            bVal = bVal * 10 + (pSrc.charAt(sCOff) - '0');
            sCOff++;
         }

         if ((sCOff != pSrc.length()) && (pSrc.charAt(sCOff) == '.'))
         {
            sCOff++;
         }

         i = sCOff;

         if (b2 >= 0)
            bVal = bVal + b2 * 40;

         // A group is written only when the value shifted by that many 7-bit steps is nonzero,
         // which drops leading zero groups.
         for (int nTmp = 4; nTmp >= 1; nTmp--)
         {
            sCOff = (bVal >> nTmp * 7);
            if (sCOff != 0)
            {
               pDst.Set((byte)((sCOff & 0x7f) | 0x80));
               pDst.Next();
            }
         }

         pDst.Set((byte)(bVal&0x7F));
         pDst.Next();

         // Only the first pass adds the first arc times 40.
         b2 = -1;
      }

      return pDst.getPosition() - nRes;

   }


   /**
    * The 00 written after the header is the unused-bits count, counted as content when
    * BitstringEnd patches the length.
    */
   public final void BitstringBegin()
   {
      SpecificBegin((byte)0x03);
      pOut.Set((byte)0x00);
      pOut.Next();
   }


   public final void BitstringEnd()
   {
      SpecificEnd();
   }


   public final void SeqBegin()
   {
      SpecificBegin((byte)0x30);
   }


   public final void SeqEnd()
   { 
      SpecificEnd();
   }


   /**
    * Closes the innermost container in indefinite-length form instead of patching its length.
    */
   public final void SeqStop()
   {
      SpecificStop();
   }


   public final void SetBegin()
   {
      SpecificBegin((byte)0x31);
   }


   public final void SetEnd()
   { 
      SpecificEnd();
   }


   public final void OctetBegin()
   { 
      SpecificBegin((byte)0x04);
   }


   public final void OctetEnd()
   { 
      SpecificEnd();
   }


   /**
    * Pushes the tag's offset and writes the tag plus a length byte 0x80, which SpecificEnd
    * replaces with the real length and SpecificStop keeps as the indefinite-length marker. Each
    * Begin must be matched by an End or Stop, innermost first.
    */
   public final void SpecificBegin(byte b)
   {
      enlarge(0);
      seqDeep++;
      seqLst[seqDeep] = getSize();
      pOut.Set(b);
      pOut.Next();
      pOut.Set((byte)0x80);
      pOut.Next();
   }


   /**
    * Only the low 8 bits of i are kept, so tags such as 0xA0 can be passed as int.
    */
   public final void SpecificBegin(int i)
   {
      SpecificBegin((byte)i);
   }


   /**
    * Does nothing when no container is open. The content length is everything written after the
    * tag and its placeholder byte.
    */
   public final void SpecificEnd()
   {
      if (seqDeep == 0)
         return;

      int size = getSize() - seqLst[seqDeep] - 2;
      correctLength(seqLst[seqDeep], size);
      seqDeep--;

   }


   public final void SpecificStop()
   {
      if (seqDeep == 0)
         return;

      enlarge(0);

      // Next and Prev move pStart itself, so Prev puts it back before getSize and getEncoded
      // measure from it; the byte set is the placeholder after the tag.
      pStart.Next(seqLst[seqDeep] + 1).Set((byte)0x80);
      pStart.Prev(seqLst[seqDeep] + 1);
      // Two zero bytes end the indefinite-length content.
      pOut.Set((byte)0x00);
      pOut.Next();
      pOut.Set((byte)0x00);
      pOut.Next();

      seqDeep--;

   }


   /**
    * Writes an INTEGER from unsigned little-endian bytes: high zero bytes are trimmed down to one,
    * and a 00 is prepended when the top bit of the highest byte is set so the value stays
    * positive; {FF} becomes 02 02 00 FF.
    */
   public final void addBigintLSB(byte[] data)
   {
      int size = data.length;

      enlarge(size);
      pOut.Set((byte)0x02);
      pOut.Next();

      while (size > 1  &&  data[size-1] == 0)
         size--;

      int sign = 1 & data[size-1]>>7;
      addLength(size + sign);

      if (sign != 0)
      {
         pOut.Set((byte)0x00);
         pOut.Next();
      }

      for (int i = size-1; i >= 0; i--)
      {
         pOut.Set(data[i]);
         pOut.Next();
      }

   }


   /**
    * Big-endian counterpart of addBigintLSB: leading zero bytes are skipped, keeping at least one.
    * An empty array has size 0 and is written as 02 01 00, the value zero.
    */
   public final void addBigintMSB(byte[] data)
   {
      Pointer pData = new Pointer(data);
      int size = data.length;

      enlarge(size);
      pOut.Set((byte)0x02);
      pOut.Next();

      while (size > 1  &&  pData.Get() == 0)
      {
         pData.Next();
         size--;
      }

      int size3;
      if (size > 0)
         size3 = ((255 & pData.Get()) >> 7);
      else
         size3 = 1;
      addLength(size + size3);
      if (size3 != 0)
      {
         pOut.Set((byte)0x00);
         pOut.Next();
      }

      for (int i = 0; i < size; i++)
      {
         pOut.Set((byte)pData.Get(i));
         pOut.Next();
      }

   }


   /**
    * Writes a BIT STRING: the unused-bits count followed by the first len bytes of data, so the
    * length is 1+len.
    */
   public final void addBitstring(byte[] data, int len, int unusedBits)
   {
      enlarge(len);

      pOut.Set((byte)0x03);
      pOut.Next();

      addLength(1 + len);

      pOut.Set((byte)unusedBits);
      pOut.Next();

      pOut.UpdateData(data, len);
      pOut.Next(len);

   }


   /**
    * Like addBitstring, but the len bytes are written last-first.
    */
   public final void addBitstringReverse(byte[] data, int len, int unusedBits)
   {
      enlarge(len);

      pOut.Set((byte)0x03);
      pOut.Next();

      addLength(1 + len);

      pOut.Set((byte)unusedBits);
      pOut.Next();

      for (int i = len-1; i >= 0; i--)
      {
         pOut.Set(data[i]);
         pOut.Next();
      }

   }


   /**
    * Writes 01 01 FF for true and 01 01 00 for false.
    */
   public final void addBool(boolean data)
   {
      enlarge(1);
      pOut.Set((byte)0x01);
      pOut.Next();

      pOut.Set((byte)1);
      pOut.Next();

      final char bData = 0x00;
      pOut.Set((byte)(data?0xff:bData));
      pOut.Next();

   }


   /**
    * Appends data verbatim, cut to the size Ddec.DerGetTotalSize reports; nothing is written when
    * that size is zero or less.
    */
   public final void addDerParams(byte[] data)
   {
      int size = Ddec.DerGetTotalSize(data);

      if (size > 0)
         addObject(data, size);

   }


   /**
    * Splits the int into little-endian bytes so addSignedBigintLSB can write the shortest
    * two's-complement form.
    */
   public final void addInteger(int data)
   {
      final byte[] bData = new byte[4];

      bData[0] = (byte)data;
      bData[1] = (byte)(data >> 8);
      bData[2] = (byte)(data >> 16);
      bData[3] = (byte)(data >> 24);

      addSignedBigintLSB(bData, 4);

   }


   /**
    * Writes the NULL encoding 05 00.
    */
   public final void addNull()
   {
      enlarge(0);
      pOut.Set((byte)0x05);
      pOut.Next();

      pOut.Set((byte)0);
      pOut.Next();

   }


   /**
    * Appends bytes as they are, with no tag or length, so data must already be a complete
    * encoding; a size of 0 writes nothing.
    */
   public final void addObject(byte[] data, int size) {

      enlarge(size);
      pOut.UpdateData(data, size);
      pOut.Next(size);
   }


   public final void addObject(byte[] data)
   {
      final int size = (data != null) ? data.length : 0;
      addObject(data, size);
   }


   /**
    * Copies an already encoded element and then overwrites its first byte, the tag, with the given
    * one, keeping its length and content; the copy must come before Set or it would overwrite the
    * new tag.
    */
   public final void addObjectImplicit(byte tag, byte[] data)
   {
      final int size = data.length;
      enlarge(size);
      pOut.UpdateData(data, size);
      pOut.Set(tag);
      pOut.Next(size);

   }


   public final void addOctets(byte[] data) 
   {
      addSpecific((byte)0x04, data);
   }



   /**
    * Reverses the bytes into a new array, leaving data untouched, then writes them as an OCTET
    * STRING.
    */
   public final void addOctetsReverse(byte[] data) 
   {
      int size = data.length;
      final byte[] rData = new byte[size];
      for (int i = 0; i < size; i++)
         rData[i] = data[size-1-i];

      addSpecific((byte)0x04, rData);
   }

   
   
   /**
    * Writes tag 06 and a zero placeholder, encodes the OID straight into the buffer after them,
    * then lets correctLength patch the length. enlarge runs first because pStartOperand is cloned
    * over the current array and would not follow a later swap.
    */
   public final void addOid(String data)
   {
      Pointer  pStartOperand;

      enlarge(64);
      final int beginSize = getSize();

      pOut.Set((byte)0x06);
      pOut.Next();

      pOut.Set((byte)0);
      pOut.Next();

      pStartOperand = pOut.ClonePos(0);
      final int operandSize = oidstr2Octets(data, pStartOperand);
      pOut.Next(operandSize);

      correctLength(beginSize, operandSize);

   }


   /**
    * Writes the tag, the DER length and the first size bytes of data; with size 0 it writes only
    * the tag and 00.
    */
   public final void addSpecific(byte tag, byte[] data, int size)
   {
      enlarge(size);

      pOut.Set(tag);
      pOut.Next();

      addLength(size);

      pOut.UpdateData(data, size);
      pOut.Next(size);


   }
   public final void addSpecific(byte tag, byte[] data)
   {
      addSpecific(tag, data, (data != null) ? data.length : 0);
   }


   /**
    * Encodes the string as UTF-8 content; every Java platform supports that charset, so the catch
    * is not reached and newData is set.
    */
   public final void addSpecific(byte tag, String data)
   {
      byte[] newData = null;

      try
      {
         newData = data.getBytes("UTF8");
      }
      catch ( UnsupportedEncodingException ex )
      {

      }

      addSpecific(tag, newData);
   }


   /**
    * The int overloads keep only the low 8 bits of the tag.
    */
   public final void addSpecific(int tag, String data)
   {
      addSpecific((byte)tag, data);
   }
   public final void addSpecific(int tag, byte[] data)
   {
      addSpecific((byte)tag, data);
   }
   public final void addSpecific(int tag, byte[] data, int i)
   {
      addSpecific((byte)tag, data, i);
   }


   /**
    * Writes the instant gtime, in milliseconds since the epoch, as GMT text YYYYMMDDHHMMSSZ built
    * in a local Pointer that shadows the field pOut. Month gets 1 added because Calendar counts
    * months from 0.
    */
   public final void addTime(long gtime)
   {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      c.setTimeInMillis(gtime);
      Pointer pOut = new Pointer(new byte[0]);

      try {
         pOut.Add(new java.text.DecimalFormat("0000").format(c.get(Calendar.YEAR)).getBytes("UTF8"));
         pOut.Add(new java.text.DecimalFormat("00").format(c.get(Calendar.MONTH)+1).getBytes("UTF8"));
         pOut.Add(new java.text.DecimalFormat("00").format(c.get(Calendar.DATE)).getBytes("UTF8"));
         pOut.Add(new java.text.DecimalFormat("00").format(c.get(Calendar.HOUR_OF_DAY)).getBytes("UTF8"));
         pOut.Add(new java.text.DecimalFormat("00").format(c.get(Calendar.MINUTE)).getBytes("UTF8"));
         pOut.Add(new java.text.DecimalFormat("00").format(c.get(Calendar.SECOND)).getBytes("UTF8"));
         pOut.Add("Z".getBytes("UTF8"));
      } catch ( UnsupportedEncodingException ex ) {
         ex.printStackTrace();
      }
      
      // UTCTime for 1950..2049, GeneralizedTime otherwise
      if ( c.get(Calendar.YEAR) > 2049 || c.get(Calendar.YEAR) < 1950 ) {
         addSpecific(0x18, pOut.Copy(15));
      } else {
         // Next(2) skips the century, so 2024-03-05 14:07:09 is written as the 13 bytes
         // 240305140709Z under tag 0x17; other years keep all 15 bytes under tag 0x18.
         addSpecific(0x17, pOut.Next(2).Copy(13));
      }


   }


   /**
    * Returns a copy of everything written; containers still open keep their 0x80 placeholder, and
    * when nothing has been written Copy(0) returns null.
    */
   public final byte[] getEncoded()
   {
      return pStart.Copy(getSize());

   }


   /**
    * Counts the bytes written as the distance from pStart to pOut.
    */
   public final int getSize()
   {
      return pOut.getPosition() - pStart.getPosition();

   }


};
