/*
 * Picks out Retrofit parameters that are annotated GzbJsonBody or GzbJsonQuery and whose type
 * implements IRpcRequestMeta. Each such value is wrapped in a GzbApisService.JsonRpcRequest, which
 * the delegate factory's body converter then serializes. The body path hands that RequestBody to
 * Retrofit as it is, while the string path writes it into a buffer and reads it back as UTF-8
 * text. For any other parameter it returns null, so Retrofit moves on to the next factory.
 * getRawType reduces a reflective Type to a Class for the IRpcRequestMeta check.
 */
package com.syvitec.sdk.http.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GzbRpcjsonQueryParamConverterFactory extends Converter.Factory {
    private static final String TAG = "GzbRpcjsonQueryParamConverterFactory";

    /**
     * The serializer that writes the actual JSON (FastJson in the generator's setup); this factory
     * only decides which parameters to wrap.
     */
    private final Converter.Factory mDelegateFactory;

    public GzbRpcjsonQueryParamConverterFactory(Converter.Factory converterFactory) {
        this.mDelegateFactory = converterFactory;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        DelegateToBodyConverter converter = null;
        // Only the first matching annotation on a suitable parameter counts; if none matches,
        // converter stays null.
        for (Annotation annotation : parameterAnnotations) {
            if (annotation instanceof GzbJsonBody) {
                if (type != null
                        && GzbApisService.IRpcRequestMeta.class.isAssignableFrom(getRawType(type))) {
                    // Asks the delegate for a JsonRpcRequest converter, not one for the parameter
                    // type, because the object actually serialized is the wrapper built in
                    // convert.
                    Converter delegateConverter =
                            mDelegateFactory.requestBodyConverter(GzbApisService.JsonRpcRequest.class,
                                    parameterAnnotations, methodAnnotations, retrofit);
                    converter = new DelegateToBodyConverter(delegateConverter);
                    break;
                }
            }
        }
        return converter;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        DelegateToStringConverter converter = null;
        for (Annotation annotation : annotations) {
            if (annotation instanceof GzbJsonQuery) {
                if (type != null
                        && GzbApisService.IRpcRequestMeta.class.isAssignableFrom(getRawType(type))) {
                    // Retrofit gives string converters no method annotations, so an empty array is
                    // passed; the delegate's body converter is reused, and its bytes are read back
                    // as text.
                    Converter delegateConverter =
                            mDelegateFactory.requestBodyConverter(GzbApisService.JsonRpcRequest.class,
                                    annotations, new Annotation[0], retrofit);
                    converter = new DelegateToStringConverter(delegateConverter);
                    break;
                }
            }
        }
        return converter;
    }

    /**
     * Reduces a reflective Type to the Class tested against IRpcRequestMeta; a type variable
     * yields Object, which never passes that test.
     */
    static Class<?> getRawType(Type type) {
        if (type == null) {
            throw new NullPointerException("type == null");
        }

        Class<?> rawType;
        if (type instanceof Class) {
            // Type is a normal class.
            rawType = (Class<?>) type;

        } else if (type instanceof ParameterizedType) {

            ParameterizedType parameterizedType = (ParameterizedType) type;
            // getRawType() is declared to return Type rather than Class, so check it.
            Type rawTypeType = parameterizedType.getRawType();
            if (!(rawTypeType instanceof Class)) {
                throw new IllegalArgumentException();
            }
            rawType = (Class<?>) rawTypeType;

        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            // Builds a zero-length array only to get its class; List<String>[] resolves to the
            // List[] class.
            rawType = Array.newInstance(getRawType(componentType), 0).getClass();

        } else if (type instanceof TypeVariable) {
            // The variable's bounds are not resolved here; fall back to Object.
            rawType = Object.class;
        } else if (type instanceof WildcardType) {
            // Uses the first upper bound: "? extends Foo" gives Foo, and a bare "?" gives Object.
            rawType = getRawType(((WildcardType) type).getUpperBounds()[0]);
        } else {
            // Any other Type implementation is rejected with its runtime class name in the
            // message.
            String className = type.getClass().getName();
            throw new IllegalArgumentException("Expected a Class, ParameterizedType, or "
                    + "GenericArrayType, but <" + type + "> is of type " + className);
        }

        return rawType;
    }

    /**
     * Turns RPC request metadata into a request body by way of the JSON-RPC wrapper.
     */
    static class DelegateToBodyConverter<RPC_REQUEST_META extends GzbApisService.IRpcRequestMeta<GzbApisService.IRpcParams>>
            implements Converter<RPC_REQUEST_META, RequestBody> {
        private final Converter<GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams>, RequestBody> delegate;

        DelegateToBodyConverter(Converter<GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams>, RequestBody> delegate) {
            this.delegate = delegate;
        }

        @Override
        public RequestBody convert(RPC_REQUEST_META rpcRequestMeta) throws IOException {
            // Builds the JSON-RPC envelope from the metadata; the delegate serializes this
            // envelope, not the metadata object itself.
            GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams> temp = new GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams>(rpcRequestMeta);
            Buffer buffer = new Buffer();
            RequestBody body = delegate.convert(temp);
            body.writeTo(buffer);
            return body;
        }
    }

    /**
     * Produces the JSON-RPC envelope as text, for string-valued parameters annotated GzbJsonQuery.
     */
    static class DelegateToStringConverter<RPC_REQUEST_META extends GzbApisService.IRpcRequestMeta<GzbApisService.IRpcParams>>
            implements Converter<RPC_REQUEST_META, String> {
        private final Converter<GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams>, RequestBody> delegate;

        DelegateToStringConverter(Converter<GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams>, RequestBody> delegate) {
            this.delegate = delegate;
        }

        @Override
        public String convert(RPC_REQUEST_META rpcRequestMeta) throws IOException {
            GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams> temp = new GzbApisService.JsonRpcRequest<GzbApisService.IRpcParams>(rpcRequestMeta);
            Buffer buffer = new Buffer();
            // Serializes the envelope and writes it completely into an in-memory Buffer so its
            // bytes can be read back.
            delegate.convert(temp).writeTo(buffer);
            // readUtf8 drains the buffer and decodes it as UTF-8, which gives the envelope's JSON
            // text.
            return buffer.readUtf8();
        }
    }
}
