/*
 * Checked exception carrying an integer error code, with the negative derr constants naming the
 * codes; the code constructor also makes the code's decimal text the message.
 */
package ua.minevan.DsLib.Utils;


public
class DdecException
   extends Exception
{
   static final int derrInvalidType      = -1;
   static final int derrInvalidPathType  = -2;
   static final int derrOutOfBounds      = -3;
   static final int derrElementTooLong   = -4;
   static final int derrInvalidTemplate  = -5;
   static final int derrInvalidValue     = -6;
   static final int derrNoMoreData       = -7;
   static final int derrConstructed      = -9;

   int code = 0;

   public DdecException(int code)
   {
      super(String.valueOf(code));

      this.code = code;
   }

   /**
    * Wrapping a cause leaves code at 0.
    */
   public DdecException(Throwable cause)
   {
      super(cause);
   }
};
