/*
 * Stand-in for the Paginize page library (not served by any registry): written for this project
 * with only what its pages use.
 */
package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the layout that becomes the page's whole view. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageLayoutByName {
    String value();
}
