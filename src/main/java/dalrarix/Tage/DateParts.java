/*
 * Splits a numeric date key into year, month and day using `DiaryUtils`, keeping the original key
 * alongside.
 */
package dalrarix.Tage;

public class DateParts {
    public Long   dateKey;
    public Integer year;
    public Integer month;
    public Integer day;

    DateParts(long dateKey) {
        this.dateKey = dateKey;

        year =  DiaryUtils.extractYear(dateKey);
        month =  DiaryUtils.extractMonth(dateKey);
        day =  DiaryUtils.extractDay(dateKey);
    }
}
