package org.pentaho.di.trans.steps.mqinput;

import java.io.File;
import java.net.ServerSocket;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

/**
 * Test helper: a RocketMQ 3.2.6 name server (on the given port) and one master broker (free ports) in this JVM,
 * announced on 127.0.0.1, with a fresh store under home; empty queues answer at once (no long polling).
 */
public class RocketMQServers implements AutoCloseable {
  private final NamesrvController namesrv;
  private final BrokerController broker;
  public final String namesrvAddr;

  public RocketMQServers(File home, int nsPort) throws Exception {
    // the servers' own start classes announce the protocol version so; without it the broker's registration is
    // read in the oldest form and its topics never reach the name server
    System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
    NamesrvConfig nsConfig = new NamesrvConfig();
    nsConfig.setRocketmqHome(home.getAbsolutePath());
    nsConfig.setKvConfigPath(new File(home, "kvConfig.json").getAbsolutePath());
    NettyServerConfig nsNetty = new NettyServerConfig();
    nsNetty.setListenPort(nsPort);
    namesrv = new NamesrvController(nsConfig, nsNetty);
    if (!namesrv.initialize()) throw new IllegalStateException("name server did not initialize");
    namesrv.start();
    namesrvAddr = "127.0.0.1:" + nsPort;

    BrokerConfig brokerConfig = new BrokerConfig();
    brokerConfig.setRocketmqHome(home.getAbsolutePath());
    brokerConfig.setNamesrvAddr(namesrvAddr);
    brokerConfig.setBrokerIP1("127.0.0.1");
    brokerConfig.setBrokerIP2("127.0.0.1");
    brokerConfig.setBrokerName("broker-test");
    // an empty queue answers at once instead of holding the pull for the long-polling time
    brokerConfig.setLongPollingEnable(false);
    brokerConfig.setShortPollingTimeMills(100);
    NettyServerConfig brokerNetty = new NettyServerConfig();
    brokerNetty.setListenPort(freePort());
    MessageStoreConfig store = new MessageStoreConfig();
    store.setStorePathRootDir(new File(home, "store").getAbsolutePath());
    store.setStorePathCommitLog(new File(home, "store/commitlog").getAbsolutePath());
    store.setMapedFileSizeCommitLog(4 * 1024 * 1024);
    store.setMapedFileSizeConsumeQueue(6000);
    store.setMaxHashSlotNum(1000);
    store.setMaxIndexNum(4000);
    store.setHaListenPort(freePort());
    broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
    if (!broker.initialize()) throw new IllegalStateException("broker did not initialize");
    broker.start();
  }

  /** Creates the topic on the broker with the given number of queues and registers it at the name server. */
  public void createTopic(String topic, int queues) {
    broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, queues, queues, 6));
    broker.registerBrokerAll(true, false);
  }

  /** The offset the broker stores for the group on a queue of the topic (-1 if none). */
  public long storedOffset(String group, String topic, int queueId) {
    return broker.getConsumerOffsetManager().queryOffset(group, topic, queueId);
  }

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Override
  public void close() {
    broker.shutdown();
    namesrv.shutdown();
  }
}
