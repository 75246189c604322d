/*
 * Accepts or refuses an MQTT CONNECT and sets up the client's session. It first requires a
 * non-empty client id, then a username and password that the authService bean accepts; either
 * failure sends a refusing CONNACK and closes the channel. On success it clears stored state when
 * either side asked for a clean session and closes any earlier connection of the client. It then
 * keeps the will, arms idle detection, registers the new session and answers CONNACK. For a
 * persistent session it finally resends stored PUBLISH and PUBREL messages.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SessionStore;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.IAuth;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.MessageCache;
import com.bravara.iot.common.cache.SessionCache;
import com.bravara.iot.server.cache.SubscribeCache;
import com.bravara.iot.common.handler.BaseMessageHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.ignite.IgniteCache;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
public class ConnectHandler extends BaseMessageHandler {
    @Resource(name = "igniteSubscribe")
    private IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;
    @Resource(name = "igniteMessage")
    private IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage;
    @Resource(name = "authService")
    private IAuth authService;

    public ConnectHandler() {
        super(MqttMessageType.CONNECT);
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttConnectMessage msg = (MqttConnectMessage) object;
        MqttConnectPayload payload = msg.payload();
        String clientId = payload.clientIdentifier();
        // 客户端标识为空时拒绝连接
        if (StringUtils.isEmpty(clientId)) {
            MessageResponse.connack(channel, MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, false);
            channel.close();
            return;
        }
        // 用户名密码校验
        MqttConnectVariableHeader variableHeader = msg.variableHeader();
        // A CONNECT missing either the username or the password flag gets the same refusal code as
        // one with wrong credentials. The flags are tested first, so authorized only runs when
        // both are present.
        if (!variableHeader.hasUserName() || !variableHeader.hasPassword()
                || !authService.authorized(payload.userName(), payload.passwordInBytes())) {
            MessageResponse.connack(channel, MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, false);
            channel.close();
            return;
        }
        // 新连接或旧会话要求清理时清理其会话，并关闭同一客户端的旧连接
        SessionStore previous = SessionCache.getInstance().get(clientId);
        // Clearing happens when the new CONNECT asks for a clean session or the session it
        // replaces was clean, so a persistent reconnect never inherits a clean session's
        // leftovers. Session, subscriptions and stored messages are all dropped by client id.
        if (variableHeader.isCleanSession() || (previous != null && previous.cleanSession())) {
            log.debug(">>> clean the previous session of the {}", clientId);
            SessionCache.getInstance().remove(clientId);
            SubscribeCache.getInstance(igniteSubscribe).remove(clientId);
            MessageCache.getInstance(igniteMessage).remove(clientId);
        }
        // The old connection is closed even when its stored state is kept. Its channelInactive
        // publishes a will only while SessionCache still maps the id to that old channel.
        Optional.ofNullable(previous).ifPresent(sess -> sess.channel().close());
        SessionStore session = new SessionStore().cleanSession(variableHeader.isCleanSession());
        // 保存遗嘱消息
        if (variableHeader.isWillFlag()) {
            log.debug(">>> save will message of the {}", clientId);
            // The will is rebuilt as a PUBLISH with the will topic, QoS and retain flag, a fresh
            // packet id from MessageRequest.idGenerator, and the will bytes copied into a new
            // buffer. MqttChannelHandler hands it to PushService if the connection ends without
            // DISCONNECT.
            session.willMessage(
                    new MqttPublishMessage(
                            new MqttFixedHeader(MqttMessageType.PUBLISH, false,
                                    MqttQoS.valueOf(variableHeader.willQos()), variableHeader.isWillRetain(), 0),
                            new MqttPublishVariableHeader(payload.willTopic(), MessageRequest.idGenerator.nextId()),
                            Unpooled.buffer().writeBytes(payload.willMessageInBytes())));
        }
        // 空闲检测时间为保活时间的 1.5 倍
        if (variableHeader.keepAliveTimeSeconds() > 0) {
            // IdleStateHandler(0, 0, n) watches only all-idle time, so any read or write restarts
            // it. Keep-alive 60 gives Math.round(90.0f) = 90 s, and keep-alive 3 gives round(4.5f)
            // = 5 s. With keep-alive 0 no handler is added and the connection is never closed for
            // idleness.
            channel.pipeline().addFirst(new IdleStateHandler(
                    0, 0, Math.round(variableHeader.keepAliveTimeSeconds() * 1.5f)));
        }
        // Every later handler, and channelInactive, finds the client id through this attribute.
        channel.attr(Constants.KEY_CLIENT_ID).set(clientId);
        // The CONNACK's session-present flag is true only for a non-clean CONNECT whose client
        // still has subscriptions in SubscribeCache. After a clean CONNECT those were just
        // removed, so the flag is false.
        SessionCache.getInstance().put(clientId, session.channel(channel));
        // 会话存在：未要求清理，且仍存有其订阅
        MessageResponse.connack(channel, MqttConnectReturnCode.CONNECTION_ACCEPTED, !variableHeader.isCleanSession()
                && !SubscribeCache.getInstance(igniteSubscribe).findByClientId(clientId).isEmpty());
        // 未清理，需重发存储的信息
        if (!variableHeader.isCleanSession()) {
            // Only stored PUBLISH and PUBREL entries are resent, after the CONNACK. These are the
            // QoS 1 and QoS 2 copies PublishHandler stored for this client that no PUBACK or
            // PUBCOMP has yet removed.
            MessageCache.getInstance(igniteMessage)
                    .findByClientId(clientId).stream()
                    .filter(cacheMessage -> MqttMessageType.PUBLISH.equals(cacheMessage.type())
                            || MqttMessageType.PUBREL.equals(cacheMessage.type()))
                    .forEach(cacheMessage -> MessageRequest.publish(channel, cacheMessage));
        }
    }
}
