package xyz.belretra.text.template.ctx;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A template value whose text is a date.
 */
public class DateVar {
    private final Date date;

    public DateVar(Date date){
        this.date = date;
    }

    @Override
    public String toString(){
        return date==null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
