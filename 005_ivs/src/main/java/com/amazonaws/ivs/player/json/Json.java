/*
 * Field annotation kept at runtime so reflection can read a per-field name and a required flag,
 * which defaults to false.
 */
package com.amazonaws.ivs.player.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Json {
    String value() default "";
    boolean required() default false;
}
