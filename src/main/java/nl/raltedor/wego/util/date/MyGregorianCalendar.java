/*
 * Gregorian calendar whose toString prints its date and time through DateFormatter in the
 * dd-MM-yyyy kk:mm:ss pattern.
 */
package nl.raltedor.wego.util.date;

import java.util.GregorianCalendar;

public class MyGregorianCalendar extends GregorianCalendar {

    public MyGregorianCalendar() {
        super();
    }

    /**
     * maand is zero-based, as in GregorianCalendar, so January is 0.
     */
    public MyGregorianCalendar(int jaar, int maand, int dag) {
        super(jaar,maand,dag);
    }

    public String toString(){
        return DateFormatter.convertToString(this);
    }
}
