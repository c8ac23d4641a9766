/*
 * Stand-in for a Nacos server, which no registry here serves. It speaks the part of the Nacos 2
 * gRPC protocol that this project uses, on the request, response and service classes that
 * the Nacos client publishes, and keeps real state: connections, configs with their listeners,
 * and service instances with their subscribers. Not the Nacos server.
 */
package org.ralmemex.stubs.nacos;

import com.alibaba.nacos.api.common.Constants;
import com.alibaba.nacos.api.config.remote.request.ConfigBatchListenRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigChangeNotifyRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigPublishRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigQueryRequest;
import com.alibaba.nacos.api.config.remote.request.ConfigRemoveRequest;
import com.alibaba.nacos.api.config.remote.response.ConfigChangeBatchListenResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigPublishResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigQueryResponse;
import com.alibaba.nacos.api.config.remote.response.ConfigRemoveResponse;
import com.alibaba.nacos.api.grpc.auto.BiRequestStreamGrpc;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.grpc.auto.RequestGrpc;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.api.naming.remote.NamingRemoteConstants;
import com.alibaba.nacos.api.naming.remote.request.AbstractNamingRequest;
import com.alibaba.nacos.api.naming.remote.request.InstanceRequest;
import com.alibaba.nacos.api.naming.remote.request.NotifySubscriberRequest;
import com.alibaba.nacos.api.naming.remote.request.ServiceListRequest;
import com.alibaba.nacos.api.naming.remote.request.ServiceQueryRequest;
import com.alibaba.nacos.api.naming.remote.request.SubscribeServiceRequest;
import com.alibaba.nacos.api.naming.remote.response.InstanceResponse;
import com.alibaba.nacos.api.naming.remote.response.QueryServiceResponse;
import com.alibaba.nacos.api.naming.remote.response.ServiceListResponse;
import com.alibaba.nacos.api.naming.remote.response.SubscribeServiceResponse;
import com.alibaba.nacos.api.remote.request.ConnectionSetupRequest;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ResponseCode;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.PayloadRegistry;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.common.utils.MD5Utils;
import com.alibaba.nacos.shaded.io.grpc.Context;
import com.alibaba.nacos.shaded.io.grpc.Contexts;
import com.alibaba.nacos.shaded.io.grpc.Grpc;
import com.alibaba.nacos.shaded.io.grpc.Server;
import com.alibaba.nacos.shaded.io.grpc.ServerCall;
import com.alibaba.nacos.shaded.io.grpc.ServerCallHandler;
import com.alibaba.nacos.shaded.io.grpc.ServerInterceptor;
import com.alibaba.nacos.shaded.io.grpc.ServerInterceptors;
import com.alibaba.nacos.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.alibaba.nacos.shaded.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Listens for gRPC on the given port plus 1000, as the Nacos client expects of a server configured
 * at that port.
 */
public class NacosServerStandIn {

    /** The Nacos client connects to the configured port plus this offset for gRPC. */
    public static final int GRPC_PORT_OFFSET = Constants.SDK_GRPC_PORT_DEFAULT_OFFSET;

    private static final Context.Key<String> CONNECTION = Context.key("connection");

    private final int port;

    private final AtomicLong pushIds = new AtomicLong();

    /** config key to content */
    private final Map<String, Config> configs = new ConcurrentHashMap<>();

    /** config key to the connections listening to it */
    private final Map<String, Set<String>> configListeners = new ConcurrentHashMap<>();

    /** service key to its instances by instance id */
    private final Map<String, Map<String, Registered>> services = new ConcurrentHashMap<>();

    /** service key to the connections subscribed to it */
    private final Map<String, Set<String>> subscribers = new ConcurrentHashMap<>();

    /** connection id to its bi-directional stream */
    private final Map<String, StreamObserver<Payload>> streams = new ConcurrentHashMap<>();

    private Server server;

    public NacosServerStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        NacosServerStandIn standIn = new NacosServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8848).start();
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + standIn.getPort() + " (gRPC " + (standIn.getPort() + GRPC_PORT_OFFSET) + ")");
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return port;
    }

    public NacosServerStandIn start() throws IOException {
        // the payload classes are found on this thread's class loader, not on the gRPC threads'
        PayloadRegistry.init();
        ServerInterceptor connectionInterceptor = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call,
                    com.alibaba.nacos.shaded.io.grpc.Metadata headers, ServerCallHandler<Q, R> next) {
                // The connection id is the client's remote address as text, not an id generated by
                // a Nacos server. Two streams from the same address and port would therefore share
                // one id.
                String connection = String.valueOf(call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));
                return Contexts.interceptCall(Context.current().withValue(CONNECTION, connection), call, headers, next);
            }
        };
        // Listens only on the loopback address and only for gRPC, at the configured port plus the
        // offset. Nothing is opened at the configured port itself, whereas a Nacos server serves
        // its HTTP API there.
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port + GRPC_PORT_OFFSET))
                .addService(ServerInterceptors.intercept(new RequestGrpc.RequestImplBase() {
                    @Override
                    public void request(Payload payload, StreamObserver<Payload> observer) {
                        Request request = (Request) GrpcUtils.parse(payload);
                        Response response = handle(request, CONNECTION.get());
                        response.setRequestId(request.getRequestId());
                        observer.onNext(GrpcUtils.convert(response));
                        observer.onCompleted();
                    }
                }, connectionInterceptor))
                .addService(ServerInterceptors.intercept(new BiRequestStreamGrpc.BiRequestStreamImplBase() {
                    @Override
                    public StreamObserver<Payload> requestBiStream(StreamObserver<Payload> observer) {
                        String connection = CONNECTION.get();
                        return new StreamObserver<>() {
                            @Override
                            public void onNext(Payload payload) {
                                // the client's answers to pushed requests need no reply
                                if (GrpcUtils.parse(payload) instanceof ConnectionSetupRequest) {
                                    streams.put(connection, observer);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                disconnect(connection);
                            }

                            @Override
                            public void onCompleted() {
                                disconnect(connection);
                                observer.onCompleted();
                            }
                        };
                    }
                }, connectionInterceptor))
                .build().start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.shutdownNow();
        }
    }

    private Response handle(Request request, String connection) {
        if (request instanceof ServerCheckRequest) {
            return new ServerCheckResponse(connection, false);
        } else if (request instanceof HealthCheckRequest) {
            // Always answers healthy, without checking the connection or any server state.
            return new HealthCheckResponse();
        } else if (request instanceof ConfigQueryRequest query) {
            Config config = configs.get(configKey(query.getTenant(), query.getGroup(), query.getDataId()));
            if (config == null) {
                return ConfigQueryResponse.buildFailResponse(ConfigQueryResponse.CONFIG_NOT_FOUND, "config data not exist");
            }
            ConfigQueryResponse response = ConfigQueryResponse.buildSuccessResponse(config.content());
            response.setMd5(config.md5());
            response.setLastModified(config.lastModified());
            return response;
        } else if (request instanceof ConfigPublishRequest publish) {
            changeConfig(publish.getTenant(), publish.getGroup(), publish.getDataId(), publish.getContent());
            return ConfigPublishResponse.buildSuccessResponse();
        } else if (request instanceof ConfigRemoveRequest remove) {
            changeConfig(remove.getTenant(), remove.getGroup(), remove.getDataId(), null);
            return ConfigRemoveResponse.buildSuccessResponse();
        } else if (request instanceof ConfigBatchListenRequest listen) {
            return listen(listen, connection);
        } else if (request instanceof InstanceRequest instanceRequest) {
            return changeInstance(instanceRequest, connection);
        } else if (request instanceof SubscribeServiceRequest subscribe) {
            String key = serviceKey(subscribe);
            Set<String> connections = subscribers.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
            if (subscribe.isSubscribe()) {
                connections.add(connection);
            } else {
                connections.remove(connection);
            }
            return new SubscribeServiceResponse(ResponseCode.SUCCESS.getCode(), "success", serviceInfo(subscribe));
        } else if (request instanceof ServiceQueryRequest query) {
            return QueryServiceResponse.buildSuccessResponse(serviceInfo(query));
        } else if (request instanceof ServiceListRequest list) {
            return listServices(list);
        }
        // Any other request type gets an error response with code 501, where a Nacos server
        // handles many more request types.
        return ErrorResponse.build(501, "not supported by the Nacos stand-in: " + request.getClass().getSimpleName());
    }

    private void changeConfig(String tenant, String group, String dataId, String content) {
        String key = configKey(tenant, group, dataId);
        if (content == null) {
            configs.remove(key);
        } else {
            configs.put(key, new Config(content, MD5Utils.md5Hex(content, "UTF-8"), System.currentTimeMillis()));
        }
        configListeners.getOrDefault(key, Set.of())
                .forEach(connection -> push(connection, ConfigChangeNotifyRequest.build(dataId, group, tenant)));
    }

    private Response listen(ConfigBatchListenRequest request, String connection) {
        ConfigChangeBatchListenResponse response = new ConfigChangeBatchListenResponse();
        for (ConfigBatchListenRequest.ConfigListenContext context : request.getConfigListenContexts()) {
            String key = configKey(context.getTenant(), context.getGroup(), context.getDataId());
            Set<String> connections = configListeners.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
            if (!request.isListen()) {
                connections.remove(connection);
                continue;
            }
            connections.add(connection);
            Config config = configs.get(key);
            if (!Objects.equals(config == null ? "" : config.md5(), Objects.toString(context.getMd5(), ""))) {
                response.addChangeConfig(context.getDataId(), context.getGroup(), context.getTenant());
            }
        }
        return response;
    }

    private Response changeInstance(InstanceRequest request, String connection) {
        String key = serviceKey(request);
        Instance instance = request.getInstance();
        String cluster = instance.getClusterName() == null ? "DEFAULT" : instance.getClusterName();
        String instanceId = instance.getIp() + "#" + instance.getPort() + "#" + cluster + "#"
                + request.getGroupName() + "@@" + request.getServiceName();
        Map<String, Registered> instances = services.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        if (NamingRemoteConstants.REGISTER_INSTANCE.equals(request.getType())) {
            instance.setInstanceId(instanceId);
            instance.setServiceName(request.getGroupName() + "@@" + request.getServiceName());
            instances.put(instanceId, new Registered(instance, connection));
        } else {
            instances.remove(instanceId);
        }
        notifySubscribers(key, request);
        return new InstanceResponse(request.getType());
    }

    private Response listServices(ServiceListRequest request) {
        String prefix = namespace(request.getNamespace()) + "@@" + request.getGroupName() + "@@";
        List<String> names = services.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix) && !entry.getValue().isEmpty())
                .map(entry -> entry.getKey().substring(prefix.length())).sorted().collect(Collectors.toList());
        int from = Math.min(names.size(), Math.max(0, (request.getPageNo() - 1) * request.getPageSize()));
        int to = Math.min(names.size(), from + request.getPageSize());
        return ServiceListResponse.buildSuccessResponse(names.size(), new ArrayList<>(names.subList(from, to)));
    }

    private void notifySubscribers(String key, AbstractNamingRequest request) {
        subscribers.getOrDefault(key, Set.of()).forEach(connection ->
                push(connection, NotifySubscriberRequest.buildNotifySubscriberRequest(serviceInfo(request))));
    }

    private ServiceInfo serviceInfo(AbstractNamingRequest request) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setName(request.getServiceName());
        serviceInfo.setGroupName(request.getGroupName());
        // The clusters a request names are ignored, and every registered instance of the service
        // is returned healthy or not. A Nacos server filters the hosts by the requested clusters.
        serviceInfo.setClusters("");
        serviceInfo.setLastRefTime(System.currentTimeMillis());
        serviceInfo.setHosts(services.getOrDefault(serviceKey(request), Map.of()).values().stream()
                .map(Registered::instance).collect(Collectors.toList()));
        return serviceInfo;
    }

    /**
     * A closed connection loses its listeners, its subscriptions and the instances it registered.
     */
    private void disconnect(String connection) {
        streams.remove(connection);
        configListeners.values().forEach(connections -> connections.remove(connection));
        subscribers.values().forEach(connections -> connections.remove(connection));
        services.forEach((key, instances) -> {
            List<Registered> gone = instances.values().stream()
                    .filter(registered -> registered.connection().equals(connection)).toList();
            if (!gone.isEmpty()) {
                gone.forEach(registered -> instances.remove(registered.instance().getInstanceId()));
                String[] parts = key.split("@@", 3);
                InstanceRequest request = new InstanceRequest(parts[0], parts[2], parts[1], null, null);
                notifySubscribers(key, request);
            }
        });
    }

    private void push(String connection, Request request) {
        StreamObserver<Payload> stream = streams.get(connection);
        if (stream != null) {
            request.setRequestId(String.valueOf(pushIds.incrementAndGet()));
            synchronized (stream) {
                stream.onNext(GrpcUtils.convert(request));
            }
        }
    }

    private static String configKey(String tenant, String group, String dataId) {
        return namespace(tenant) + "+" + group + "+" + dataId;
    }

    private static String serviceKey(AbstractNamingRequest request) {
        return namespace(request.getNamespace()) + "@@" + request.getGroupName() + "@@" + request.getServiceName();
    }

    private static String namespace(String namespace) {
        return namespace == null || namespace.isEmpty() || "public".equals(namespace) ? "" : namespace;
    }

    /**
     * Configs live only in this object's memory and are lost on stop, unlike a Nacos server, which
     * persists them.
     */
    private record Config(String content, String md5, long lastModified) {
    }

    private record Registered(Instance instance, String connection) {
    }
}
