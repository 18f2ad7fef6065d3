/*
 * Helpers that turn a JAX-RS StreamingOutput into a string and wrap JSON in the envelopes sent to
 * websocket clients, with SocketInfo values as the message type.
 */
package com.welvitro.virtserver.resources.websocket;

import java.io.IOException;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.io.output.WriterOutputStream;

public class SocketOutput {

    public enum SocketInfo {
        UPDATEDEPLOYMENT("updatedeployment"),
        INFO("info"),
        TAGS("tags"),
        DEPLOYMENTTAGS("deploymenttags"),
        REMOVEDEPLOYMENT("removedeployment");

        private final String value;

        SocketInfo(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // This lowercase value is what addResourcePadding writes into the type field.
            return value;
        }
    }

    public static String streamingToString(StreamingOutput streamingOutput) throws IOException {
        StringBuilderWriter stringBuilderWriter = new StringBuilderWriter();
        // The stream writes bytes into a WriterOutputStream, which decodes them into the
        // StringBuilderWriter's buffer read back on the next line.
        streamingOutput.write(new WriterOutputStream(stringBuilderWriter));
        return stringBuilderWriter.toString();
    }

    public static String addResourcePadding(SocketInfo resource, String jsonOfSubject){
        // The JSON is inserted as-is; for TAGS and [] the result is
        // {"type":"tags",\n"payload":[]\n}.
        return "{\"type\":\"" + resource.toString() + "\",\n" + "\"payload\":" + jsonOfSubject + "\n}";
    }

    public static String addDeploymentTagsPadding(String deploymentId, String tagsJson) {
        return "{" +"\"deploymentID\":\"" + deploymentId + "\",\n" + "\"tags\":" + tagsJson + "\n}";
    }

}
