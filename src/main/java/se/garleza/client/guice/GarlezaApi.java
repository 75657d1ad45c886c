/*
 * Declares four Guice binding annotations that qualify injected fields. Fields of the same type
 * can then be bound to different values for the HTTP URL, the HTTPS URL, the username and the
 * password.
 */
package se.garleza.client.guice;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This class is just a container for common annotation that we use for api
 */
public class GarlezaApi {
    /**
     * Runtime retention lets Guice read the annotation by reflection, and the Target limits its
     * use to fields, as with the three below.
     */
    @BindingAnnotation
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface HttpUrl {

    }

    @BindingAnnotation
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface HttpsUrl {

    }

    @BindingAnnotation
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Username {

    }

    @BindingAnnotation
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Password {

    }

}
