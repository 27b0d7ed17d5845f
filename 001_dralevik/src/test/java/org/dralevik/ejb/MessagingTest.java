package org.dralevik.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.mail.internet.MimeMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.junit.Test;

/** The message-driven supplier and the conduits that reach JMS, mail and other beans. */
public class MessagingTest
{
    /**
     * Creates a new supplier from the named bean's local home for each call and hands it the
     * request. The result's type depends on the bean.
     */
    private static Object supply(String bean, String request) throws Exception
    {
        return ((LocalSessionSupplierHome)Container.lookup(bean, LocalSessionSupplierHome.class)).create().acquireInformation(request);
    }

    @Test
    public void aPublishedRequestRunsTheMessageDrivenPipelineWhichPublishesItsResult() throws Exception
    {
        Container.context();
        // a client of the container's broker, in this JVM
        TopicConnection connection = new ActiveMQConnectionFactory("vm://localhost").createTopicConnection();
        try {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic requests = session.createTopic("dralevik-requests");
            Topic notifications = session.createTopic("dralevik-notifications");
            // Subscribe before publishing. A non-durable topic subscriber gets only messages
            // published after it subscribes, so a late subscriber would miss the result.
            TopicSubscriber subscriber = session.createSubscriber(notifications);
            // The connection delivers nothing to the subscriber until it is started, so receive
            // would time out.
            connection.start();
            session.createPublisher(requests).publish(session.createObjectMessage("order 7"));
            // Waits at most 10 seconds; null means nothing arrived, and the next line reports
            // that.
            Message result = subscriber.receive(10000);
            assertNotNull(result);
            assertEquals("order 7", ((ObjectMessage)result).getObject());
            assertEquals("orders", result.getStringProperty("MESSAGE_CATEGORY"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void aMessageThatCannotBeReadGoesBackForRedelivery() throws Exception
    {
        Container.context();
        // Copy-on-write because the handler may be called from the container's threads while this
        // thread streams over the list.
        java.util.List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<String>();
        java.util.logging.Handler recorder = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger.getLogger("org.dralevik.backbeat").addHandler(recorder);
        TopicConnection connection = new ActiveMQConnectionFactory("vm://localhost").createTopicConnection();
        try {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // the broker does not trust this class, so the bean cannot read the message's object
            session.createPublisher(session.createTopic("dralevik-requests")).publish(session.createObjectMessage(new OrderLine("3")));
            // Polls every 100 ms for up to 10 seconds. Two JMSException records show the message
            // came back and failed a second time, not just once.
            for (int wait = 0; wait < 100 && logged.stream().filter(m -> m.startsWith("JMSException")).count() < 2; wait++) Thread.sleep(100);
            assertTrue(logged.toString(), logged.stream().filter(m -> m.startsWith("JMSException")).count() >= 2);
        } finally {
            connection.close();
            // Removed so that later tests no longer feed this list.
            java.util.logging.Logger.getLogger("org.dralevik.backbeat").removeHandler(recorder);
        }
    }

    @Test
    public void resultsAreMailedToTheConfiguredAddressOrTheOneABeanNames() throws Exception
    {
        supply("MailSupplier", "order 7 is on its way");
        supply("BeanMailSupplier", "<notice recipient='carol@example.com' text='your ink is here'/>");
        // Waits up to 10 seconds for at least three received messages. Only the buyer's and
        // carol's are then checked, each found by its To header.
        assertTrue(Container.mail.waitForIncomingEmail(10000, 3));
        MimeMessage toBuyer = null;
        MimeMessage toCarol = null;
        for (MimeMessage message : Container.mail.getReceivedMessages()) {
            // With a delimiter, getHeader joins repeated headers. A single recipient therefore
            // compares equal to the bare address.
            String to = message.getHeader("To", ",");
            if ("buyer@example.com".equals(to)) toBuyer = message;
            if ("carol@example.com".equals(to)) toCarol = message;
        }
        // If no message had the buyer's address, toBuyer is still null here and this line throws.
        assertEquals("your order", toBuyer.getSubject());
        assertEquals("audit@example.com", toBuyer.getHeader("Cc", ","));
        assertTrue(String.valueOf(toBuyer.getContent()), String.valueOf(toBuyer.getContent()).contains("order 7 is on its way"));
        assertTrue(String.valueOf(toCarol.getContent()), String.valueOf(toCarol.getContent()).contains("text:  your ink is here"));
    }

    @Test
    public void methodConduitsHandTheResultToAnotherBeanOrObject() throws Exception
    {
        assertEquals("HELLO", supply("ChainSupplier", "hello"));
        assertEquals("HELLO", supply("LocalChainSupplier", "hello"));
        assertEquals("recorded hi", supply("Chain30Supplier", "hi"));
        assertEquals("pong", supply("Ping30Supplier", "hi"));
        // records is static and shared by every use of RecorderBean, so it is cleared before this
        // check.
        RecorderBean.records.clear();
        supply("MethodSupplier", "noted");
        assertTrue(RecorderBean.records.toString(), RecorderBean.records.contains("noted"));
        OrderLine line = (OrderLine)supply("EntitySupplier", "<order-line id='5' item='nib'/>");
        assertEquals("nib", line.getItem());
    }
}
