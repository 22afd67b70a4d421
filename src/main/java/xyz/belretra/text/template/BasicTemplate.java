package xyz.belretra.text.template;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import xyz.belretra.text.Output;

/**
 * A text in which each ${...} is replaced by the text of its value; all other text stays as
 * written. The text inside ${} is a variable's name, and a name that isn't bound stays as written.
 * With useJavaScript it is a JavaScript expression over the variables, evaluated by Nashorn. With
 * align, ${expr:>N} right-aligns the value in N characters and ${expr:<N} left-aligns it.
 */
public class BasicTemplate {
    private static final Pattern ALIGN = Pattern.compile("(?s)(.*):([<>])(\\d+)");
    private static ScriptEngine engine;

    protected final String text;
    protected boolean javaScript = false;
    protected boolean align = false;

    public BasicTemplate(String text){
        this.text = text;
    }

    /**
     * @param vars the variables
     * @return the text with each ${...} replaced
     */
    public String eval(Map<?,?> vars){
        return render(vars);
    }

    /**
     * @param cls the class whose public bean properties are the variables
     */
    public <T> Context<T> context(Class<T> cls){
        return new Context<T>(text, cls);
    }

    /**
     * @return a template with its own bindings, printing to the standard output
     */
    public static EasyTemplate template(String text){
        return new EasyTemplate(text, new Output(System.out, true));
    }

    protected String render(Map<?,?> vars){
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while( true ){
            int open = text.indexOf("${", pos);
            int close = open < 0 ? -1 : closing(open + 2);
            if( close < 0 ){
                return sb.append(text, pos, text.length()).toString();
            }
            sb.append(text, pos, open).append(value(text.substring(open + 2, close), vars));
            pos = close + 1;
        }
    }

    private int closing(int from){
        int depth = 1;
        for( int i = from; i < text.length(); i++ ){
            char c = text.charAt(i);
            if( c == '{' ){
                depth++;
            }else if( c == '}' && --depth == 0 ){
                return i;
            }
        }
        return -1;
    }

    private String value(String expr, Map<?,?> vars){
        String code = expr;
        int width = 0;
        Matcher m = ALIGN.matcher(expr);
        if( align && m.matches() ){
            code = m.group(1);
            width = Integer.parseInt(m.group(3)) * (m.group(2).equals("<") ? -1 : 1);
        }
        String v;
        if( javaScript ){
            v = String.valueOf(script(code, vars));
        }else if( vars.containsKey(code) ){
            v = String.valueOf(vars.get(code));
        }else{
            return "${" + expr + "}";
        }
        return width == 0 ? v : String.format("%" + width + "s", v);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Object script(String code, Map<?,?> vars){
        if( engine == null ){
            engine = new ScriptEngineManager().getEngineByName("nashorn");
        }
        // Names the script does not define itself are looked up in the variables.
        ScriptContext ctx = new SimpleScriptContext();
        ctx.setBindings(engine.getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);
        ctx.setBindings(new SimpleBindings((Map<String,Object>)vars), ScriptContext.GLOBAL_SCOPE);
        try {
            return engine.eval(code, ctx);
        } catch (ScriptException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * A template whose variables are the public bean properties of a value.
     */
    public static class Context<T> extends BasicTemplate {
        private final Map<String, Method> getters = new HashMap<String, Method>();

        Context(String text, Class<T> cls){
            super(text);
            try {
                for( PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors() ){
                    if( pd.getReadMethod()!=null ){
                        getters.put(pd.getName(), pd.getReadMethod());
                    }
                }
            } catch (IntrospectionException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        public Context<T> useJavaScript(){
            javaScript = true;
            return this;
        }

        public Context<T> align(){
            align = true;
            return this;
        }

        public Context<T> build(){
            return this;
        }

        /**
         * A property of the value is read only when the template uses it.
         */
        public String eval(final T value){
            return render(new AbstractMap<String, Object>() {
                @Override
                public Set<Entry<String, Object>> entrySet() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean containsKey(Object name) {
                    return getters.containsKey(name);
                }

                @Override
                public Object get(Object name) {
                    Method getter = getters.get(name);
                    try {
                        return getter==null ? null : getter.invoke(value);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            });
        }
    }

    /**
     * A template with its own bindings: a binding stays until it is bound again.
     */
    public static class EasyTemplate extends BasicTemplate {
        private final Map<String, Object> bindings = new HashMap<String, Object>();
        private final Output out;

        /**
         * @param out where println() prints
         */
        public EasyTemplate(String text, Output out){
            super(text);
            this.out = out;
        }

        public EasyTemplate useJavaScript(){
            javaScript = true;
            return this;
        }

        public EasyTemplate align(){
            align = true;
            return this;
        }

        public EasyTemplate bind(String name, Object value){
            bindings.put(name, value);
            return this;
        }

        public String eval(){
            return render(bindings);
        }

        public void println(){
            out.println(eval());
        }
    }
}
