/*
 * Part of the mini cluster stand-in, not part of the product. In the shaded Hadoop client jars,
 * Jersey's JAXB writers look for a relocated @XmlRootElement, so they never match the YARN web
 * services' beans (annotated with javax.xml.bind's) and a bean-style JSON writer answers instead:
 * the ResourceManager's REST API then loses its real layout ({"nodes":{"node":[...]}}). This writer,
 * registered through META-INF/services, writes such beans with JAXB in the same layout: root element
 * kept, "node" lists always arrays; values are JSON strings (mapped notation: the natural notation the
 * ResourceManager asks for needs a JAXB implementation the relocated Jersey does not recognise).
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.hadoop.shaded.com.sun.jersey.api.json.JSONConfiguration;
import org.apache.hadoop.shaded.com.sun.jersey.api.json.JSONJAXBContext;
import org.apache.hadoop.shaded.javax.ws.rs.Produces;
import org.apache.hadoop.shaded.javax.ws.rs.WebApplicationException;
import org.apache.hadoop.shaded.javax.ws.rs.core.MediaType;
import org.apache.hadoop.shaded.javax.ws.rs.core.MultivaluedMap;
import org.apache.hadoop.shaded.javax.ws.rs.ext.MessageBodyWriter;
import org.apache.hadoop.shaded.javax.ws.rs.ext.Provider;

@Provider
@Produces("application/json")
public class JaxbJsonWriter implements MessageBodyWriter<Object> {

    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.getAnnotation(XmlRootElement.class) != null;
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException, WebApplicationException {
        try {
            JAXBContext context = contexts.get(type);
            if (context == null) {
                context = new JSONJAXBContext(JSONConfiguration.mapped().rootUnwrapping(false).arrays("node").build(), type);
                contexts.put(type, context);
            }
            JSONJAXBContext.getJSONMarshaller(context.createMarshaller(), context).marshallToJSON(t, out);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }
}
