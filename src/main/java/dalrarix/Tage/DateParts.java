package dalrarix.Tage;

public class DateParts {
    public Long   millis;
    public Integer year;
    public Integer month;
    public Integer day;

    DateParts(long tim) {
        millis = tim;

        year =  DiaryUtils.extractYear(tim);
        month =  DiaryUtils.extractMonth(tim);
        day =  DiaryUtils.extractDay(tim);
    }
}
