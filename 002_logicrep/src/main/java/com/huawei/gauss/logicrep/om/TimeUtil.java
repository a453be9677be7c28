package com.huawei.gauss.logicrep.om;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    private static final int[][] G_MONTH_DAYS = {{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,},
            {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,},};

    /**
     * Day count used as the offset from the encoded day number to day 1 of year 1, so day 0 of the
     * input lands on the baseline date.
     */
    private static final int CM_BASELINE_DAY = 730120; // 默认设置2000年为基准年

    private static final long SECONDS_PER_HOUR = 60 * 60;
    private static final long SECONDS_PER_MIN = 60;
    private static final long MICROSECS_PER_SECOND = 1000L * 1000L;
    private static final long NANOS_PER_MICROSEC = 1000L;
    /**
     * Microseconds in one day: 86,400,000,000.
     */
    private static final long UNITS_PER_DAY = 24 * SECONDS_PER_HOUR * MICROSECS_PER_SECOND;

    // days contained in 1, 4, 100 and 400 years
    private static final long DAYS_1 = 365;
    /**
     * Leap-cycle sizes: 1461 days per 4 years, 36524 per 100, 146097 per 400.
     */
    private static final long DAYS_4 = (4 * DAYS_1) + 1;
    private static final long DAYS_100 = (25 * DAYS_4) - 1;
    private static final long DAYS_400 = (4 * DAYS_100) + 1;

    private static final int YEAR_4 = 4;
    private static final int YEAR_100 = 100;
    private static final int YEAR_400 = 400;

    private static final int MON_12 = 12;

    private static final int DAYS_31 = 31;

    private TimeUtil() {
    }

    /**
     * 判断年份是否为闰年。<br>
     * 条件一：能被4整除不能被100整除
     * 条件二：能被400整除
     *         条件一或者条件二成立， 则判断为闰年
     * @param year 待判断的年份
     * @return 是否为闰年 
     */
    private static int isLeapYear(final int year)
    {
        return (year % YEAR_4) == 0 && ((year % YEAR_100) != 0 || (year % YEAR_400) == 0) ? 1 : 0;
    }

    /**
     * date is microseconds relative to the baseline day. Splits it into whole days and
     * microseconds within the day, then fills the calendar field by field.
     */
    public static Timestamp cmDecodeDate(final long date, final Calendar cal)
    {
        long daysFromBaseline = 0;
        long time = 0;

        DateTime dateTime = new TimeUtil().dateTime();

        time = date;
        daysFromBaseline = date / UNITS_PER_DAY;
        time -= daysFromBaseline * UNITS_PER_DAY;
        // Java division truncates toward zero, so a negative date leaves a negative remainder;
        // moving one day back keeps time within 0 to one day. Example: -1 becomes day -1 with time
        // 86,399,999,999.
        if (time < 0)
        {
            time += UNITS_PER_DAY;
            daysFromBaseline -= 1;
        }

        // 获取出时分秒以及纳秒
        getDateTimeHMS(time, dateTime);

        // 获取年月日
        getDateTimeYMD(daysFromBaseline, dateTime);

        // A supplied calendar is updated in place and its time zone decides the resulting instant.
        Calendar calendar = cal != null ? cal : Calendar.getInstance();
        // Calendar months are 0-based while the decoded month is 1 to 12.
        calendar.set(dateTime.getGaussYear(),
                dateTime.getGaussMon() - 1,
                dateTime.getGaussDay(),
                dateTime.getGaussHour(),
                dateTime.getGaussMin(),
                dateTime.getGaussSec());

        Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
        // setNanos replaces the millisecond part, so the sub-second value comes only from the
        // decoded microseconds.
        timestamp.setNanos(dateTime.getGaussNanos());

        return timestamp;
    }

    /**
     * 获取年月日。<br>
     * 
     * @param daysFromBaseline 相对基准日的天数
     * @param dateTime 存放结果的对象
     */
    private static void getDateTimeYMD(final long daysFromBaseline, final DateTime dateTime)
    {
        int year = 1;
        int mon = 0;
        int day = 0;

        // Adds the baseline so days counts from year 1.
        int days = (int) (daysFromBaseline + CM_BASELINE_DAY);

        // year
        while (days >= DAYS_400)
        {
            year += YEAR_400;
            days -= DAYS_400;
        }

        // seach for correct 100 year span (two or three left over cases)
        // years divisible by 400 are leap years
        for (int i4 = 1; days >= DAYS_100 && i4 < YEAR_4; i4++)
        {
            year += YEAR_100;
            days -= DAYS_100;
        }

        // years divisible by four are leap
        while (days >= DAYS_4)
        {
            year += YEAR_4;
            days -= DAYS_4;
        }

        // decrement rest of four years days off "year four"
        while (days > DAYS_1)
        {
            if (isLeapYear(year) == 1)
            {
                --days;
            }

            ++year;
            days -= DAYS_1;
        }

        // 2012-01-00
        // 2011-12-31
        if (days == 0)
        {
            year--;
            mon = MON_12;
            day = DAYS_31;
        }
        else
        {
            mon = 1;

            int index = 0;
            int leapYear = isLeapYear(year);
            // days is 1-based here; the loop stops at the month that holds it.
            while (days > G_MONTH_DAYS[leapYear][index])
            {
                days -= G_MONTH_DAYS[leapYear][index];
                index++;
            }

            mon += index;
            day = days;
        }

        dateTime.setGaussYear(year);
        dateTime.setGaussMon(mon);
        dateTime.setGaussDay(day);
    }

    /**
     * 获取出时分秒。
     * 
     * @param time 一天内的微秒数
     * @param dateTime 存放结果的对象
     */
    private static void getDateTimeHMS(long time, final DateTime dateTime)
    {
        // us
        int microsec = (int) (time % MICROSECS_PER_SECOND);
        time /= MICROSECS_PER_SECOND;

        // ns
        int nanos = (int) (microsec * NANOS_PER_MICROSEC);

        // hour
        int hour = (int) (time / SECONDS_PER_HOUR);
        time -= hour * SECONDS_PER_HOUR;

        // min
        int min = (int) (time / SECONDS_PER_MIN);
        time -= min * SECONDS_PER_MIN;

        // sec
        int sec = (int) time;

        dateTime.setGaussNanos(nanos);
        dateTime.setGaussMin(min);
        dateTime.setGaussSec(sec);
        dateTime.setGaussHour(hour);
    }

    private static class DateTime
    {
        /**
         * Var gaussYear
         */
        private int gaussYear;

        /** Var gaussMon*/
        private int gaussMon;

        /** Var gaussDay*/
        private int gaussDay;

        /** Var gaussHour*/
        private int gaussHour;

        /** gaussMin*/
        private int gaussMin;

        /** gaussSec*/
        private int gaussSec;

        /** gaussNanos*/
        private int gaussNanos;

        // gaussYear getter with no parameter and int return type
        public int getGaussYear()
        {
            return gaussYear;
        }

        // gaussYear setter with int parameter and void return type
        public void setGaussYear(final int gaussYear)
        {
            this.gaussYear = gaussYear;
        }

        // gaussMon getter with no parameter and int return type
        public int getGaussMon()
        {
            return gaussMon;
        }

        // gaussMon setter with int parameter and void return type
        public void setGaussMon(final int gaussMon)
        {
            this.gaussMon = gaussMon;
        }

        // gaussDay getter with no parameter and int return type
        public int getGaussDay()
        {
            return gaussDay;
        }

        // gaussDay setter with int parameter and void return type
        public void setGaussDay(final int gaussDay)
        {
            this.gaussDay = gaussDay;
        }

        // gaussHour getter with no parameter and int return type
        public int getGaussHour()
        {
            return gaussHour;
        }

        // gaussHour setter with int parameter and void return type
        public void setGaussHour(final int gaussHour)
        {
            this.gaussHour = gaussHour;
        }

        // gaussMin getter with no parameter and int return type
        public int getGaussMin()
        {
            return gaussMin;
        }

        // gaussMin setter with int parameter and void return type
        public void setGaussMin(final int gaussMin)
        {
            this.gaussMin = gaussMin;
        }

        // gaussSec getter with no parameter and int return type
        public int getGaussSec()
        {
            return gaussSec;
        }

        // gaussSec setter with int parameter and void return type
        public void setGaussSec(final int gaussSec)
        {
            this.gaussSec = gaussSec;
        }

        // gaussNanos getter with no parameter and int return type
        public int getGaussNanos()
        {
            return gaussNanos;
        }

        // gaussNanos setter with int parameter and void return type
        public void setGaussNanos(final int gaussNanos)
        {
            this.gaussNanos = gaussNanos;
        }

    }

    // dateTime factory with no parameter and DateTime return type
    public DateTime dateTime()
    {
        return new DateTime();
    }

    /**
     * 根据LogPoint的scn值结算实际的us值<br>
     * scn的高32位为秒值，第12至31位为秒内微秒值，实际微秒值再加数据库初始化时间<br>
     */
    public static long scn2us(final long scn)
    {
        // High 32 bits are seconds and bits 12 to 31 are microseconds, both added to the database
        // init time. Example: seconds 2 and microsecond field 5 give 2,000,005 plus dbInitTime.
        return (scn >> 32) * 1000L * 1000L + ((scn & 0xFFFFF000L) >> 12) + RepOptions.getDbInitTime();
    }

    /**
     * 将scn值转换为时间字符串
     * 
     * @param scn scn值
     * @return 时间字符串
     */
    public static String scn2TimeStr(final long scn)
    {
        Date date = new Date();
        // Date holds milliseconds, so the six fraction digits are the milliseconds followed by
        // three zeros, not the true microseconds.
        date.setTime(scn2us(scn) / 1000);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'");
        return dateFormat.format(date);
    }

    /**
     * 将scn值转换为时间戳
     * 
     * @param scn scn值
     * @return 时间戳
     */
    public static Timestamp scn2Timestamp(final long scn)
    {
        // Keeps millisecond precision only.
        return new Timestamp(scn2us(scn) / 1000);
    }

    /**
     * offset is in minutes; example: -330 gives "-05:30", 90 gives "+01:30".
     */
    public static String shorttoStr(short offset)
    {
        int tmpOffset = offset;
        StringBuilder resultBuf = new StringBuilder(6);

        if (offset < 0)
        {
            tmpOffset = Math.abs(offset);
            resultBuf.append('-');
        }
        else
        {
            resultBuf.append('+');
        }

        int hour = tmpOffset / 60;
        int min = tmpOffset % 60;

        String hourNumber = "";
        String minNumber = "";
        if (hour < 10)
        {
            hourNumber = "0" + hour;
        }
        else
        {
            hourNumber = Integer.toString(hour);
        }
        if (min < 10)
        {
            minNumber = "0" + min;
        }
        else
        {
            minNumber = Integer.toString(min);
        }

        resultBuf.append(hourNumber);
        resultBuf.append(":");
        resultBuf.append(minNumber);
        return resultBuf.toString();
    }

    public static Timestamp cmDecodeDate(long date, short offset, Calendar cal)
    {
        if (cal == null)
        {
            // With no calendar, the offset sets the calendar's zone so fields are read in that
            // zone.
            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + shorttoStr(offset)));
        }
        else
        {
            // With a given calendar, the offset in minutes is converted to microseconds and taken
            // off the value instead.
            date = date - offset * 60 * 1000 * 1000L;
        }

        return cmDecodeDate(date, cal);
    }
}
