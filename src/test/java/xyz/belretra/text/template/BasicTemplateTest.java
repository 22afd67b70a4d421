/*
 * Checks variable replacement, JavaScript evaluation, alignment and persistent bindings of
 * BasicTemplate.
 */
package xyz.belretra.text.template;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class BasicTemplateTest {
    public static class Bean {
        public String getPath(){
            return "/d/a.iso";
        }

        /**
         * Throws, so any call proves that Context read a property its template does not use.
         */
        public String getMd5(){
            throw new IllegalStateException("read though the template does not use it");
        }
    }

    @Test
    public void namesAreReplacedAndUnboundNamesStay(){
        // Without align, x:>3 is just an unbound name and stays as written.
        assertEquals("v=1 ${path} ${x:>3}", new BasicTemplate("v=${v} ${path} ${x:>3}").eval(Collections.singletonMap("v", 1)));
    }

    @Test
    public void javaScriptReadsOnlyTheUsedPropertiesAndAligns(){
        BasicTemplate.Context<Bean> ctx = new BasicTemplate("${path.replace('.iso','')}.md5 [${path.length:>4}|${'ab':<3}] ${ ({a:1}).a }")
            .context(Bean.class).useJavaScript().align().build();
        // path.length is 8, right-aligned in 4; 'ab' is left-aligned in 3; the nested braces of
        // ({a:1}) are matched by depth.
        assertEquals("/d/a.md5 [   8|ab ] 1", ctx.eval(new Bean()));

        BasicTemplate.EasyTemplate easy = BasicTemplate.template("${n.path}-${k}").useJavaScript();
        easy.bind("n", new Bean()).bind("k", 1);
        assertEquals("/d/a.iso-1", easy.eval());
        // Rebinding k replaces the old value while n stays bound.
        assertEquals("/d/a.iso-2", easy.bind("k", 2).eval());
    }
}
