/*
 * Stand-in for the Paginize page library (not served by any registry): written for this project
 * with only what its pages use.
 */
package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inflates the layout named by value into the view whose id is named by parent, in the layout
 * that the page inherits from its base class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InsertPageLayoutByName {
    String value();

    String parent();
}
