/*
 * Wraps a byte array with a movable position, used as a read and write cursor. ClonePos shares the
 * array, so writes through a clone are seen by the original, while Add replaces the array with an
 * extended copy that earlier clones do not see. Next and Prev change the position in place and
 * return the same object for chaining.
 */
package ua.minevan.DsLib.Utils;


public class Pointer
{
   private byte[] data = null;
   private int    pos  = 0;

   public Pointer(byte[] _data)
   {
      this.data = _data;
   }

   public Pointer(byte[] _data, int _pos)
   {
      this.data = _data;
      this.pos  = _pos;
   }

   /**
    * Appends through a new array; the position stays where it was.
    */
   public void Add(byte[] _data)
   {
      byte[] newData = new byte[this.data.length + _data.length];

      System.arraycopy(this.data, 0, newData, 0, this.data.length);
      System.arraycopy(_data, 0, newData, newData.length - _data.length, _data.length);

      this.data = newData;

   }


   public Pointer ClonePos(int _posOffset)
   {
      return new Pointer(this.data, this.pos + _posOffset);
   }


   /**
    * True only when the bytes of _data appear at the current position; a null array or too few
    * remaining bytes give false.
    */
   public boolean CompareTo(byte[] _data)
   {
      if(this.data == null || _data == null)
         return false;

      if(this.data.length - this.pos < _data.length)
         return false;

      for(int i = 0; i < _data.length; i++)
      {
         if(this.data[this.pos + i] != _data[i])
            return false;
      }

      return true;
   }


   /**
    * A positive length returns a new array taken from the position; -1 returns the backing array
    * itself, uncopied; any other value returns null.
    */
   public byte[] Copy(int length)
   {
      if(length > 0)
      {
         byte[] b = new byte[length];
         System.arraycopy(this.data, this.pos, b, 0, length);
         return b;
      }
      else
      {
         if(length == -1)
            return this.data;
      }

      return null;
   }


   public void CopyTo(byte[] _data, int _pos, int length)
   {
      System.arraycopy(this.data, this.pos, _data, _pos, length);
   }


   public int Get()
   {
      return this.data[this.pos] & 0xff;
   }
   
   public int Get(int _offset)
   {
      return this.data[this.pos+_offset] & 0xff;
   }

   public Pointer Next()
   {
      this.pos++;

      return this;
   }

   public Pointer Next(int offset)
   {
      this.pos += offset;

      return this;
   }

   public Pointer Prev()
   {
      this.pos--;

      return this;
   }

   public Pointer Prev(int offset)
   {
      this.pos -= offset;

      return this;
   }

   public void Set(byte data)
   {
      this.data[this.pos] = data;
   }

   public void SetPosition(int _pos)
   {
      this.pos = _pos;
   }


   /**
    * Copies through the fresh array from _p.Copy, so source and target may overlap in the same
    * array, as the forward shift in correctLength needs.
    */
   public void UpdateData(Pointer _p, int length)
   {
      if ( length != 0 )
         System.arraycopy(_p.Copy(length), 0, this.data, this.pos, length);

   }


   public void UpdateData(byte[] _data, int length)
   {

      if ( length != 0 )
         System.arraycopy(_data, 0, this.data, this.pos, length);

   }


   byte[] getData()
   {
      return this.data;
   }


   public int getPosition()
   {
      return this.pos;
   }

   public boolean isNULL(){

       if ( this.data == null ) {
           return true;
       }
       return false;

   }
}
