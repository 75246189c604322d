/*
 * Unit tests for how MessageConsumerService acknowledges incoming PUBLISH packets at each QoS, and
 * for the consumer auto-configuration refusing a listener bean that is not a ResponseCallback.
 * Packets are encoded with MqttEncoder on one embedded channel and decoded with MqttDecoder on
 * another. The service therefore sees them as they would arrive from a broker, and its replies are
 * checked as real wire bytes.
 */
package com.bravara.iot.client;

import com.bravara.iot.client.config.MqttConsumerAutoConfiguration;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.client.service.MessageConsumerService;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.ResponseCallback;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.service.mqtt.MessageResponse;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientRulesTest {
    /**
     * What MessageConsumerService sends back, read through Netty's MQTT decoder.
     */
    static MqttMessage answer(EmbeddedChannel client) {
        // Returns null when the service wrote nothing, which is how a QoS 0 delivery is checked;
        // otherwise only the first written buffer is decoded.
        EmbeddedChannel reader = new EmbeddedChannel(new MqttDecoder());
        Object bytes = client.readOutbound();
        if (bytes == null) {
            return null;
        }
        reader.writeInbound(bytes);
        MqttMessage message = reader.readInbound();
        assertTrue(message.decoderResult().isSuccess(), String.valueOf(message.decoderResult()));
        return message;
    }

    static MqttMessage received(MessageConsumerService service, EmbeddedChannel client, MqttQoS qos, int id) {
        // Plays the broker: the PUBLISH with the given QoS and packet id is encoded here, decoded
        // on a separate channel and handed to service.publish as if it came off the wire.
        EmbeddedChannel broker = new EmbeddedChannel(MqttEncoder.INSTANCE);
        MessageRequest.publish(broker, new SendMessage().id(id).topic("/t").mqttQoS(qos).payload("p".getBytes()));
        EmbeddedChannel decoder = new EmbeddedChannel(new MqttDecoder());
        // The cast makes the read buffer a single inbound message, so it is not taken as the
        // varargs array.
        decoder.writeInbound((Object) broker.readOutbound());
        service.publish(client, decoder.readInbound());
        return answer(client);
    }

    @Test
    void acknowledgesEachQos() {
        List<SendMessage> delivered = new ArrayList<>();
        MessageConsumerService service = new MessageConsumerService(new ResponseCallback<SendMessage>() {
            public void onResponse(SendMessage content) {
                delivered.add(content);
            }

            public void onFailure(Throwable e) {
            }
        });
        // Holds only an encoder, so whatever the service writes can be read back as bytes by
        // answer.
        EmbeddedChannel client = new EmbeddedChannel(MqttEncoder.INSTANCE);

        assertNull(received(service, client, MqttQoS.AT_MOST_ONCE, 1));
        MqttMessage puback = received(service, client, MqttQoS.AT_LEAST_ONCE, 2);
        assertEquals(MqttMessageType.PUBACK, puback.fixedHeader().messageType());
        assertEquals(2, ((MqttMessageIdVariableHeader) puback.variableHeader()).messageId());
        // A QoS 2 PUBLISH is answered with a PUBREC carrying the same id, and the PUBREC's own
        // fixed header is QoS 0.
        MqttMessage pubrec = received(service, client, MqttQoS.EXACTLY_ONCE, 3);
        assertEquals(MqttMessageType.PUBREC, pubrec.fixedHeader().messageType());
        assertEquals(MqttQoS.AT_MOST_ONCE, pubrec.fixedHeader().qosLevel());
        assertEquals(3, ((MqttMessageIdVariableHeader) pubrec.variableHeader()).messageId());
        // All three messages reach the callback on arrival, the QoS 2 one included, before any
        // PUBREL.
        assertEquals(3, delivered.size());

        EmbeddedChannel broker = new EmbeddedChannel(MqttEncoder.INSTANCE);
        // Finishes the QoS 2 exchange for id 3: the broker's PUBREL must be answered with a
        // PUBCOMP of the same id.
        MessageResponse.pubrel(broker, 3);
        EmbeddedChannel decoder = new EmbeddedChannel(new MqttDecoder());
        decoder.writeInbound((Object) broker.readOutbound());
        service.pubrel(client, decoder.readInbound());
        MqttMessage pubcomp = answer(client);
        assertEquals(MqttMessageType.PUBCOMP, pubcomp.fixedHeader().messageType());
        assertEquals(3, ((MqttMessageIdVariableHeader) pubcomp.variableHeader()).messageId());
    }

    /**
     * Carries the listener annotation but does not implement ResponseCallback, which the consumer
     * configuration must refuse.
     */
    @MqttListener(topic = "/not/a/callback")
    static class NotACallback {
    }

    @Test
    void refusesListenerThatIsNoResponseCallback() {
        new ApplicationContextRunner()
                .withUserConfiguration(NotACallback.class, MqttConsumerAutoConfiguration.class)
                .run(context -> {
                    Throwable failure = context.getStartupFailure();
                    // Startup failures arrive wrapped in bean-creation exceptions, so the
                    // innermost cause is the one checked.
                    while (failure.getCause() != null) {
                        failure = failure.getCause();
                    }
                    assertTrue(failure instanceof IllegalStateException);
                    assertTrue(failure.getMessage().contains("is not instance of " + ResponseCallback.class.getName()));
                });
    }
}
