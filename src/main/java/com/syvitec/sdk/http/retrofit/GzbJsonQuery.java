/*
 * Runtime-retained parameter marker that the RPC converter factory looks for when it turns
 * IRpcRequestMeta arguments into JSON-RPC strings.
 */
package com.syvitec.sdk.http.retrofit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface GzbJsonQuery {
}
