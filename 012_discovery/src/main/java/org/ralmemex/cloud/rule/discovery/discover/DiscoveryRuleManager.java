/*
 * Holds the discovery rule that applies to this service and uses it to prune lists of service
 * instances. A single listener, attached to whichever RuleProperty was registered last, rebuilds
 * four volatile static fields from each new rule set. processHost, processRegion and checkVersion
 * read those fields without locking and remove instances from the caller's list in place, so those
 * lists must support Iterator.remove. getWeights returns the weight entries that apply to a
 * consumer.
 */
package org.ralmemex.cloud.rule.discovery.discover;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.property.AbstractSimplePropertyListener;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.cloud.property.RuleProperty;
import org.ralmemex.cloud.rule.discovery.constants.FilterType;
import org.ralmemex.cloud.rule.discovery.discover.constants.ValueType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.CollectionUtils;

public class DiscoveryRuleManager {

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryRuleManager.class);

    /**
     * Written only by the listener and read without locks by the process methods, hence volatile;
     * null means the matching filter is off.
     */
    private static volatile FilterType filterType;
    private static volatile Map<String, Set<String>> serviceFilterHostList;
    private static volatile Set<DiscoveryRule.ConsumerProvider> consumerProviders;
    private static volatile Set<DiscoveryRule.Weight> weights;

    /**
     * The only listener instance; its monitor also guards property swaps in register2Property.
     */
    private static final RulePropertyListener LISTENER = new RulePropertyListener();
    /**
     * Starts as a fresh dynamic property, with the listener attached in the static block, until
     * register2Property replaces it.
     */
    private static RuleProperty<Set<DiscoveryRule>> currentProperty = new DynamicRuleProperty<>();

    static {
        currentProperty.addListener(LISTENER);
    }

    /**
     * Moves the listener from the current property to the given one, so only the latest registered
     * property drives updates. The lock on LISTENER, which configUpdate also holds, keeps swaps
     * and updates from interleaving.
     */
    public static void register2Property(RuleProperty<Set<DiscoveryRule>> property) {
        synchronized (LISTENER) {
            logger.debug("[RegisterRuleManager] Registering new property to discovery rule manager");
            if (currentProperty != null) {
                currentProperty.removeListener(LISTENER);
            }
            property.addListener(LISTENER);
            currentProperty = property;
        }
    }

    private static class RulePropertyListener extends AbstractSimplePropertyListener<Set<DiscoveryRule>> {

        @Override
        public synchronized void configUpdate(Set<DiscoveryRule> value) {
            // All four fields are cleared first, so a null value or a set with nothing for this
            // service turns every filter off; a reader running during the reload may briefly see
            // them cleared.
            filterType = null;
            serviceFilterHostList = null;
            consumerProviders = null;
            weights = null;

            if (value == null) {
                return;
            }

            loadDiscoveryConf(value);
        }

        private void loadDiscoveryConf(Set<DiscoveryRule> list) {
            // The service id comes from the Spring context's RegistrationContext, so that context
            // must be available before the first non-null update.
            RegistrationContext registrationContext = SpringContext.get().getBeanFactory().getBean(RegistrationContext.class);
            String serviceId = registrationContext.getServiceId();
            DiscoveryRule discoveryRule = null;
            // Keeps rules naming this service plus rules with a blank service name, which apply to
            // any service.
            Set<DiscoveryRule> discoveryRules = list.stream().filter(rule -> serviceId.equals(rule.getServiceName()) || StringUtils.isBlank(rule.getServiceName())).collect(Collectors.toSet());

            // A rule naming this service wins over rules without a service name
            for (DiscoveryRule lDiscoveryRule : discoveryRules) {
                // If no rule names this service and several unnamed ones match, the loop ends on
                // whichever one the hash set yields last.
                discoveryRule = lDiscoveryRule;
                if (serviceId.equals(lDiscoveryRule.getServiceName())) {
                    break;
                }
            }

            // An empty filtered set leaves discoveryRule null, so the fields stay cleared.
            if (discoveryRule != null) {
                filterType = discoveryRule.getFilterType();
                serviceFilterHostList = discoveryRule.getServiceFilterHostList();
                consumerProviders = discoveryRule.getConsumerProviders();
                weights = discoveryRule.getWeights();
            }
        }

    }

    public static void processHost(String serviceId, List<ServiceInstance> serviceInstances) {
        // Each field is read once, so an update on another thread cannot null it mid-call.
        FilterType filterType = DiscoveryRuleManager.filterType;
        Map<String, Set<String>> serviceFilterHostList = DiscoveryRuleManager.serviceFilterHostList;
        if (filterType == null || serviceFilterHostList == null) {
            return;
        }

        // A service with no entry in the host map is left unfiltered.
        Set<String> filterHostList = serviceFilterHostList.get(serviceId);
        if (filterHostList != null) {
            Iterator<ServiceInstance> iterator = serviceInstances.iterator();
            while (iterator.hasNext()) {
                ServiceInstance serviceInstance = iterator.next();
                String host = serviceInstance.getHost();
                // Hosts are matched by prefix
                boolean match = filterHostList.stream().anyMatch(p -> host.startsWith(p));
                if (filterType == FilterType.WhiteList) {
                    if (!match) {
                        iterator.remove();
                    }
                } else if (filterType == FilterType.BlackList) {
                    if (match) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Narrows a provider's instances by region. Only Region-type entries for this
     * consumer-provider pair whose consumer values include the consumer's region are considered,
     * and with none the list is unchanged. Otherwise an instance stays if any matched entry lists
     * its region as a provider value; for example, consumer region east with provider values
     * {east, west} removes an instance in north.
     */
    public static void processRegion(String consumerServiceId, String consumerServiceRegion, String providerServiceId, List<ServiceInstance> serviceInstances) {
        Set<DiscoveryRule.ConsumerProvider> consumerProviders = DiscoveryRuleManager.consumerProviders;
        if (consumerProviders == null) {
            return;
        }

        List<DiscoveryRule.ConsumerProvider> matchConsumerProviders = consumerProviders.stream().filter(p ->
                p.getType() == ValueType.Region
                        && consumerServiceId.equals(p.getConsumerService())
                        && providerServiceId.equals(p.getProviderService())
                        && p.getConsumerValues().contains(consumerServiceRegion)
        ).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(matchConsumerProviders)) {
            return;
        }

        Iterator<ServiceInstance> iterator = serviceInstances.iterator();
        while (iterator.hasNext()) {
            ServiceInstance serviceInstance = iterator.next();
            String region = ServiceInstanceContext.getRegion(serviceInstance);
            if (!matchConsumerProviders.stream().anyMatch(p -> p.getProviderValues().contains(region))) {
                iterator.remove();
            }
        }
    }

    /**
     * Same pruning as processRegion, but on Version-type entries, matching the consumer's version
     * and each instance's version from ServiceInstanceContext.
     */
    public static void checkVersion(String consumerServiceId, String consumerServiceVersion, String providerServiceId, List<ServiceInstance> serviceInstances) {
        Set<DiscoveryRule.ConsumerProvider> consumerProviders = DiscoveryRuleManager.consumerProviders;
        if (consumerProviders == null) {
            return;
        }

        List<DiscoveryRule.ConsumerProvider> matchConsumerProviders = consumerProviders.stream().filter(p ->
                p.getType() == ValueType.Version
                        && consumerServiceId.equals(p.getConsumerService())
                        && providerServiceId.equals(p.getProviderService())
                        && p.getConsumerValues().contains(consumerServiceVersion)
        ).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(matchConsumerProviders)) {
            return;
        }

        Iterator<ServiceInstance> iterator = serviceInstances.iterator();
        while (iterator.hasNext()) {
            ServiceInstance serviceInstance = iterator.next();
            String version = ServiceInstanceContext.getVersion(serviceInstance);
            if (!matchConsumerProviders.stream().anyMatch(p -> p.getProviderValues().contains(version))) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns null when no weights are loaded or the set is empty. Otherwise it returns a new set
     * of the entries whose consumer service is blank or equals serviceId, which can itself be
     * empty, so callers must handle both null and empty.
     */
    public static Set<DiscoveryRule.Weight> getWeights(String serviceId) {
        Set<DiscoveryRule.Weight> weights = DiscoveryRuleManager.weights;
        if (CollectionUtils.isEmpty(weights)) {
            return null;
        }

        return weights.stream().filter(p -> StringUtils.isBlank(p.getConsumerService()) || serviceId.equals(p.getConsumerService())).collect(Collectors.toSet());
    }

}
