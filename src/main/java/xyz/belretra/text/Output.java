package xyz.belretra.text;

import java.io.PrintStream;

import xyz.belretra.text.template.BasicTemplate;

/**
 * Lines printed to a stream.
 */
public class Output {
    private final PrintStream stream;
    private final boolean autoFlush;

    public Output(PrintStream stream, boolean autoFlush){
        this.stream = stream;
        this.autoFlush = autoFlush;
    }

    public void println(String line){
        stream.println(line);
        if( autoFlush ){
            stream.flush();
        }
    }

    /**
     * @return a template, with align on, whose println() prints to this output
     */
    public BasicTemplate.EasyTemplate template(String text){
        return new BasicTemplate.EasyTemplate(text, this).align();
    }
}
