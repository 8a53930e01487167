package nl.raltedor.wego.util.date;

import java.io.Serializable;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helper class
 */
public class DateFormatter implements Serializable
{

       /* ----------------------------------------------------------------------
                                      Constants
              ---------------------------------------------------------------------- */

       /**
        * Long date formatter. Is formatted with dd-MM-yyyy kk:mm:ss
        */
       public static final String LONG_DATE_FORMAT = "dd-MM-yyyy kk:mm:ss";

       /**
        * Short date formatter. Is formatted with dd-MM-yyyy
        */
       public static final String SHORT_DATE_FORMAT = "dd-MM-yyyy";

      /**
        * Constant for milliseconds per day.
        */
       private static final int MILLISECONDS_PER_DAY = 86400000;

      /**
        * Abbreviated months.
        */
       private static final String MAANDEN[] = { "JAN", "FEB", "MRT", "APR", "MEI", "JUN", "JUL", "AUG", "SEP", "OKT", "NOV", "DEC" };

      /**
        * Dutch months.
        */
       private static final String DUTCH_MONTHS[] = { "Januari", "Februari", "Maart", "April", "Mei", "Juni", "Juli", "Augustus", "September", "Oktober", "November", "December" };

      /* ----------------------------------------------------------------------
                                 Constructor
              ---------------------------------------------------------------------- */

      /**
        * Default constructor.
        */
       public DateFormatter()
       {
       }

      /* ----------------------------------------------------------------------
                                 Public methods
              ---------------------------------------------------------------------- */

       /**
        * Converts three ints to a date.
        * @param jaar the year
        * @param maand the month. Januari = 1.
        * @param dag the day of the month
        * @return a date object which represents the ints
        */
       public static Calendar convertToDate(int jaar,int maand,int dag)
       {
               // Callers pass a 1-based month and Calendar expects 0-based, so maand 3 becomes 2
               // (March). The calendar is lenient by default, so maand 13 rolls over to January of
               // the next year.
               return new MyGregorianCalendar(jaar,maand-1,dag);
       }

        /**
         * Converts a date and an optional time to a calendar. When a time is
         * given, the calendar is set to that time in the GMT time zone.
         * @param date a date
         * @param time the time of day, may be null
         * @return a date object, or null if date is null
         *
         */
        public static Calendar convertToDate(Date date, Time time)
        {
                Calendar cal;
                if (date == null)
                   cal = null;
                else {
                  // The date part comes from setTime in the JVM default time zone. A given time
                  // then overwrites only the hour, minute and second.
                  cal = new MyGregorianCalendar();
                  cal.setTime(date);
                  if (time != null) {
                          cal.set(Calendar.HOUR_OF_DAY,time.getHours());
                          cal.set(Calendar.MINUTE,time.getMinutes());
                          cal.set(Calendar.SECOND,time.getSeconds());
                          cal.set(Calendar.ZONE_OFFSET,0);
                          cal.set(Calendar.DST_OFFSET,0);
                          cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                    }
                }
                return cal;
        }


       /**
        * Converts a {@link Date} to a date.
        * @param date the date to convert to a calendar
        * @return a new Calendar.
        */
       public static Calendar convertToDate(Date date)
       {
               // With no time, the result keeps the default time zone and the time of day already
               // in date.
               return convertToDate(date,null);
       }

       /**
        * Converts a date to a java.sql.date.
        * @param cal the calendar to convert
        * @return a java.sql.date representing the date
        */
       public static java.sql.Date convertToDate(Calendar cal)
       {
               // The full millisecond value is kept, so the time of day is not cut off.
               return cal == null ? null : new java.sql.Date(cal.getTimeInMillis());
       }


        /**
         * Converts a date to a string. The format is LONG_DATE_FORMAT.
         * @param cal the calendar to convert
         * @return a String representing the date.
         */
       public static String convertToString(Calendar cal)
       {
               return convertToString(cal,LONG_DATE_FORMAT);
       }

       /**
        * Converts a date to a string.
        * @param cal the calendar to convert
        * @param format the format in which to convert the date, SHORT_DATE_FORMAT if null
        * @return a String representing the date.
        */
       public static String convertToString(Calendar cal, String format)
       {
               // A null format means SHORT_DATE_FORMAT here, while the parsing methods treat null
               // as LONG_DATE_FORMAT. The formatter uses the JVM default zone, not the calendar's
               // own zone.
               return cal == null ? null : (getDateFormat(format == null ? SHORT_DATE_FORMAT : format).format(cal.getTime()));
       }


       /**
        * Converts a java.util date to a string.
        * @param date the date to convert
        * @return returns a string representation of the date
        */
       public static String convertToString(Date date)
       {
               return convertToString(date, LONG_DATE_FORMAT);
       }

       /**
        * Converts a java.util date to a string.
        * @param date the date to convert
        * @param format the format in which to convert the date to a string
        * @return returns a string representation of the date
        */
       public static String convertToString(Date date, String format)
       {
               // Unlike the Calendar overload, a null format gets no default here.
               return date == null ? null : (getDateFormat(format).format(date));
       }

       /**
        * Returns the current time as a string in LONG_DATE_FORMAT, in the GMT time zone.
        * @return returns a string representation of the date
        */
       public static String now()
       {
               // This prints in GMT, while convertToString prints in the default zone, so the two
               // can differ for the same instant.
               return getDateAndTimeFormat().format(getCurrentDate().getTime());
       }

       /**
        * Converts a string representing a date (in LONG_DATE_FORMAT) to a java.util.Date
        * @param date the date to convert
        * @return a java.util.Date representing the date
        */
       public static Date convertDateFromString(String date) throws ParseException
       {
               return convertDateFromString(date,LONG_DATE_FORMAT);
       }

        /**
        * Converts a string representing a date (in the given format, LONG_DATE_FORMAT
        * if null) to a java.util.Date. Falls back to SHORT_DATE_FORMAT if parsing fails.
        * @param date the date to convert
        * @return a java.util.Date representing the date
        */
       public static Date convertDateFromString(String date, String format) throws ParseException
       {
               // Null or empty input gives null instead of an exception.
               if(date == null || date.length()==0)
               {
                       return null;
               }
               Date d;
               try
               {
                       // If the first pattern fails, the short pattern is tried. For example,
                       // "12-03-2024" has no time, so it fails LONG_DATE_FORMAT and parses as
                       // midnight. A failure of the second parse is thrown to the caller.
                       d = getDateFormat(format == null ? LONG_DATE_FORMAT : format).parse(date);
               }
               catch(ParseException e)
               {
                       d = getDateFormat(SHORT_DATE_FORMAT).parse(date);
               }

               return d;
       }


       /**
        * Converts a string representing a date (in LONG_DATE_FORMAT) to a Calendar.
        * @param date the date to convert to a Calendar
        * @return a calendar representing the date
        */
       public static Calendar convertCalendarFromString(String date) throws ParseException
       {
               return convertCalendarFromString(date,null);
       }

       /**
        * Converts a string representing a date in the format passed
         * to a Calendar.
        * @param date the date to convert to a Calendar
        * @return a calendar representing the date
        */
       public static Calendar convertCalendarFromString(String date, String format) throws ParseException
       {
               Calendar d;
               if (date == null || date.length() == 0)
               {
                       d = null;
               }
               else
               {
                       // This only supplies a fresh calendar; setTime replaces its value. The
                       // input is known to be non-empty, so the parse does not return null.
                       d = getCurrentDate();
                       d.setTime(convertDateFromString(date,format));
               }
               return d;
       }

      /** Adds the given number of days to the given date
        * @param cal a date to add the number of days to (is changed)
        * @param numberOfDays the number of days to add (may be negative)
        * @return the given date
        */
       public static Calendar addNumberOfDays(Calendar cal, int numberOfDays)
       {
               // The caller's calendar is changed in place. Overflow carries into the month and
               // year, so 31-01 plus 1 gives 01-02.
               cal.add(Calendar.DAY_OF_MONTH,numberOfDays);
               return cal;
       }

       /**
        * Returns the number of days between the two give dates.
        * @param cal1 date 1
        * @param cal2 date 2
        * @return Number of days between cal1 (start date) and cal2 (end date)
        */
       public static int getDaysBetween(Calendar cal1, Calendar cal2)
       {
               // Integer division drops partial days toward zero. For example, 36 hours gives 1
               // and minus 36 hours gives -1. A day that is 23 hours long because of a DST change
               // counts as 0. The result is negative when cal2 is before cal1.
               return (int) ((cal2.getTime().getTime()-cal1.getTime().getTime()) / MILLISECONDS_PER_DAY);
       }

         /**
        * Returns a calendar representing the current date and time.
        * @return a calendar representing now
        */
       public static Calendar getCurrentDate()
       {
               return new MyGregorianCalendar();
       }

       /**
        * Returns a format that can be used to represent a date and time in long form. The pattern
        * is LONG_DATE_FORMAT.
        * @return the long date and time formatter.
        */
       public static DateFormat getDateFormat()
       {
               return getDateFormat(LONG_DATE_FORMAT);
       }

       public static DateFormat getDateFormat(String pattern)
       {
               // A new instance is made on each call, so callers never share one; SimpleDateFormat
               // is not thread-safe.
               return new SimpleDateFormat(pattern);
       }

      /** Returns a formatter for the given pattern with the
        * time zone set to GMT.
        * @return a formatter.
        */
       public static DateFormat getDateAndTimeFormat(String dateFormat)
       {
               // Checked here because the SimpleDateFormat constructor would fail less clearly on
               // a null pattern.
               if (dateFormat == null){
                 throw new IllegalArgumentException("No format specified.");
               }
               SimpleDateFormat f = new SimpleDateFormat(dateFormat);
               f.setTimeZone(TimeZone.getTimeZone("GMT"));
               return f;
       }

       /** Returns a formatter according to the LONG_DATE_FORMAT format and the
         * time zone set to GMT.
         * @return a formatter.
         */
        public static DateFormat getDateAndTimeFormat()
        {
              return getDateAndTimeFormat(LONG_DATE_FORMAT);
        }

       /**
        * Converts the given number to a month (abbreviated).
        * Jan = 1.
        * @param month the month as a string
        * @return a abbreviated month as a string
        */
       public static String convertIntToMonth(String month)
       {
               // Non-numeric text throws NumberFormatException. "03" gives 3, which gives "MRT".
               return convertIntToMonth(Integer.parseInt(month));
       }

       /**
        * Converts the given number to a month (abbreviated).
        * Jan = 1.
        * @param month the month as an int
        * @return a abbreviated month as a string
        */
       public static String convertIntToMonth(int month)
       {
               // Out-of-range values are rejected with an explicit message before indexing.
               if(month < 1 || month > 12)
               {
                       throw new ArrayIndexOutOfBoundsException("Invalid month: " + month);
               }
               // Converts the 1-based month to the 0-based array index.
               return MAANDEN[month-1];
       }

      /**
        * Converts the given number to a dutch month.
        * Jan=1 Feb=2 Mrt=3 etc.
        * @param month a month as an integer
        * @return a dutch written month
        */
       public static String convertIntToDutchMonth(int month)
       {
               if(month < 1 || month > 12)
               {
                       throw new ArrayIndexOutOfBoundsException("Invalid month: " + month);
               }
               // Converts the 1-based month to the 0-based array index.
               return DUTCH_MONTHS[month-1];
       }
}
