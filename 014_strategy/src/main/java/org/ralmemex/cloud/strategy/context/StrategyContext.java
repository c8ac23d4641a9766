/*
 * Resolves the version, region, address, version-weight and region-weight routing values for the
 * current request from rules held by StrategyRuleManager. For version, region and address, a
 * triggered blue-green condition is tried first, then a triggered gray condition, then the
 * manager's plain route. The two weight routes skip the gray step. In both condition kinds, a
 * condition whose expression the StrategyCondition bean reports as triggered wins over one with no
 * expression. A condition's id points to a StrategyRoute of the same type, and that route's value
 * is the result. The class keeps no fields: all data comes from StrategyRuleManager and Spring
 * beans.
 */
package org.ralmemex.cloud.strategy.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRule;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRuleManager;
import org.ralmemex.cloud.rule.discovery.strategy.constants.StrategyRouteType;
import org.ralmemex.cloud.strategy.condition.StrategyCondition;
import org.ralmemex.cloud.strategy.constants.StrategyConstants;
import org.ralmemex.cloud.strategy.loadbalancer.weight.WeightRandomProcessor;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;

/**
 * @Description 策略上下文
 */
public class StrategyContext {


    /**
     * Gets version route.
     *
     * @return the version
     */
    public static String getVersionRoute() {
        // 获取版本蓝绿策略
        String versionRoute = getConditionBlueGreenVersionRoute();

        // 如果没有触发版本蓝绿策略
        if (StringUtils.isBlank(versionRoute)) {
            // 判断是否触发版本灰度策略
            versionRoute = getConditionGrayVersionRoute();
        }

        // 如果没有触发版本蓝绿和灰度策略
        if (StringUtils.isBlank(versionRoute)) {
            // Last resort: the static version route from the rule manager, returned as is even
            // when it is blank or null.
            versionRoute = StrategyRuleManager.getVersionRoute();
        }
        return versionRoute;
    }

    /**
     * Gets condition blue green version.
     *
     * @return the condition blue green version
     */
    private static String getConditionBlueGreenVersionRoute() {
        // Only one blue-green condition is used. If its versionId names no Version route, this
        // returns null and the caller moves on to gray. Other blue-green conditions are not tried.
        StrategyRule.StrategyBlueGreenCondition blueGreenCondition = getTriggeredBlueGreenCondition(StrategyRouteType.Version);
        if (blueGreenCondition != null) {
            String versionId = blueGreenCondition.getVersionId();
            // A route matches only when both its id and its type match, so ids may repeat across
            // route types.
            StrategyRule.StrategyRoute route = getTriggeredRoute(versionId, StrategyRouteType.Version);
            if (route != null) {
                return route.getValue();
            }
        }
        return null;
    }

    /**
     * Gets triggered route.
     *
     * @param routeId the route id
     * @return the triggered route
     */
    private static StrategyRule.StrategyRoute getTriggeredRoute(String routeId, StrategyRouteType routeType) {
        // A blank id can never match a route, so the route set is not scanned.
        if (StringUtils.isBlank(routeId)) {
            return null;
        }
        // A null or empty route set (CollectionUtils.isEmpty covers both) yields null.
        Set<StrategyRule.StrategyRoute> routes = StrategyRuleManager.getRoutes();
        if (CollectionUtils.isEmpty(routes)) {
            return null;
        }
        // If two routes share the same id and type, which one findAny returns from the set is not
        // specified.
        return routes.stream().filter(route ->
                StringUtils.equals(routeId, route.getId()) && routeType == route.getType())
                .findAny().orElse(null);
    }

    /**
     * 获取触发蓝绿策略，优先触发#H表达式
     *
     * @param routeType the route type
     * @return the triggered blue green condition
     */
    private static StrategyRule.StrategyBlueGreenCondition getTriggeredBlueGreenCondition(StrategyRouteType routeType) {

        // With no blue-green conditions configured, every blue-green lookup returns null and the
        // callers fall through to gray or the static route.
        Set<StrategyRule.StrategyBlueGreenCondition> blueGreenConditions = StrategyRuleManager.getBlueGreenConditions();
        if (CollectionUtils.isEmpty(blueGreenConditions)) {
            return null;
        }

        // Two passes give expression matches priority regardless of set order. Example: condition
        // A has no expression and condition B has an expression that evaluates true; B is returned
        // even if A is iterated first.
        StrategyRule.StrategyBlueGreenCondition blueGreenCondition = getTriggeredExpressionBlueGreenCondition(blueGreenConditions, routeType);
        if (blueGreenCondition != null) {
            return blueGreenCondition;
        }
        // This calls the Set-taking overload, not this method again, so there is no recursion.
        return getTriggeredBlueGreenCondition(blueGreenConditions, routeType);
    }

    /**
     * 获取触发蓝绿策略
     *
     * @param blueGreenConditions the blue green conditions
     * @param routeType           the route type
     * @return the triggered blue green condition
     */
    private static StrategyRule.StrategyBlueGreenCondition getTriggeredBlueGreenCondition(Set<StrategyRule.StrategyBlueGreenCondition> blueGreenConditions, StrategyRouteType routeType) {
        // Default pass: returns the first condition of the right type whose expression is blank. A
        // condition with an expression that did not trigger is never picked here, and among
        // several defaults the set's iteration order decides.
        StrategyRule.StrategyBlueGreenCondition result = null;
        for (StrategyRule.StrategyBlueGreenCondition blueGreenCondition : blueGreenConditions) {
            // 如果策略触发对象为空则继续

            if (!validateBlueGreenStrategyType(blueGreenCondition, routeType)) {
                continue;
            }
            // 如果匹配表达式为空，则直接获取
            if (StringUtils.isBlank(blueGreenCondition.getExpression())) {
                result = blueGreenCondition;
                break;
            }
        }
        return result;
    }

    /**
     * 获取表达式触发蓝绿策略
     *
     * @param blueGreenConditions the blue green conditions
     * @param routeType           the route type
     * @return the triggered expression blue green condition
     */
    private static StrategyRule.StrategyBlueGreenCondition getTriggeredExpressionBlueGreenCondition(Set<StrategyRule.StrategyBlueGreenCondition> blueGreenConditions, StrategyRouteType routeType) {
        // Expression pass: the && short-circuit means the StrategyCondition bean is fetched and
        // evaluated only for conditions with a non-blank expression. The bean is looked up again
        // for each such condition.
        StrategyRule.StrategyBlueGreenCondition result = null;
        for (StrategyRule.StrategyBlueGreenCondition blueGreenCondition : blueGreenConditions) {
            // 如果策略触发对象为空则继续

            if (!validateBlueGreenStrategyType(blueGreenCondition, routeType)) {
                continue;
            }
            // 如果匹配表达式不为空
            if (StringUtils.isNotBlank(blueGreenCondition.getExpression())
                    && SpringContext.get().getBeanFactory()
                    .getBean(StrategyCondition.class)
                    .isTriggered(blueGreenCondition.getExpression())) {
                result = blueGreenCondition;
                break;
            }
        }
        return result;
    }

    /**
     * A condition applies to a route type only if it carries a non-blank id for that type, so a
     * single condition holding both versionId and regionId serves both lookups. Types not listed
     * here return false.
     */
    private static boolean validateBlueGreenStrategyType(StrategyRule.StrategyBlueGreenCondition blueGreenCondition, StrategyRouteType routeType) {
        if (routeType == StrategyRouteType.Version) {
            return StringUtils.isNotBlank(blueGreenCondition.getVersionId());
        }
        if (routeType == StrategyRouteType.Address) {
            return StringUtils.isNotBlank(blueGreenCondition.getAddressId());
        }
        if (routeType == StrategyRouteType.Region) {
            return StringUtils.isNotBlank(blueGreenCondition.getRegionId());
        }
        if (routeType == StrategyRouteType.VersionWeight) {
            return StringUtils.isNotBlank(blueGreenCondition.getVersionWeightId());
        }
        if (routeType == StrategyRouteType.RegionWeight) {
            return StringUtils.isNotBlank(blueGreenCondition.getRegionWeightId());
        }
        return false;
    }

    /**
     * Gets condition gray version.
     *
     * @return the condition gray version
     */
    private static String getConditionGrayVersionRoute() {
        // Version gray step. It only runs after the blue-green step has produced a blank value.
        StrategyRule.StrategyGrayCondition grayCondition = getTriggeredGrayCondition(StrategyRouteType.Version);
        // 如果触发了灰度策略，则按权重获取路由
        if (grayCondition != null) {
            // For gray conditions the version id is parsed by StrategyUtils.getWeightMap into
            // route id to weight. An empty map gives null, so the static route is used.
            Map<String, Integer> weightMap = StrategyUtils.getWeightMap(grayCondition.getVersionId());
            if (MapUtils.isNotEmpty(weightMap)) {
                return getTriggeredStrategyGrayRoute(weightMap, StrategyRouteType.Version);
            }
        }
        return null;
    }

    /**
     * Gets triggered strategy gray route.
     *
     * @param weightMap the weight map
     * @param routeType the route type
     * @return the triggered strategy gray route
     */
    private static String getTriggeredStrategyGrayRoute(Map<String, Integer> weightMap, StrategyRouteType routeType) {
        // Route ids with no matching route of this type are dropped, together with their weight.
        // Example: weights {a:50, b:50} where only route a exists give a list of just (a's value,
        // 50). If no id matches, the processor receives an empty list.
        List<Pair<String, Integer>> weightList = new ArrayList<>();
        weightMap.forEach((routeId, weight) -> {
            StrategyRule.StrategyRoute strategyRoute = getTriggeredRoute(routeId, routeType);
            if (strategyRoute != null) {
                String value = strategyRoute.getValue();
                weightList.add(new ImmutablePair<>(value, weight));
            }
        });
        // The processor is fetched by bean name. Its result is cast to String because every pair
        // it chooses from holds a route value string.
        return (String) SpringContext.get().getBeanFactory()
                .getBean(StrategyConstants.ROUTE_WEIGHT_RANDOM_PROCESSOR, WeightRandomProcessor.class)
                .random(weightList);
    }

    /**
     * Gets gray condition.
     *
     * @return the gray condition
     */
    private static StrategyRule.StrategyGrayCondition getTriggeredGrayCondition(StrategyRouteType routeType) {
        // Same shape as the blue-green lookup: a null or empty set gives null, then the expression
        // pass, then the default pass.
        Set<StrategyRule.StrategyGrayCondition> grayConditions = StrategyRuleManager.getStrategyGrayConditions();
        if (CollectionUtils.isEmpty(grayConditions)) {
            return null;
        }

        StrategyRule.StrategyGrayCondition grayCondition = getTriggeredExpressionStrategyGrayCondition(grayConditions, routeType);
        if (grayCondition != null) {
            return grayCondition;
        }
        // Calls the Set-taking overload below, not a recursive call.
        return getTriggeredGrayCondition(grayConditions, routeType);
    }

    /**
     * Default gray pass: the first type-matching condition with a blank expression, in set
     * iteration order.
     */
    private static StrategyRule.StrategyGrayCondition getTriggeredGrayCondition(Set<StrategyRule.StrategyGrayCondition> grayConditions, StrategyRouteType routeType) {
        StrategyRule.StrategyGrayCondition result = null;
        for (StrategyRule.StrategyGrayCondition grayCondition : grayConditions) {
            // 如果策略触发对象为空
            if (!validateGrayStrategyType(grayCondition, routeType)) {
                continue;
            }
            // 如果表达式为空，则直接获取
            if (StringUtils.isBlank(grayCondition.getExpression())) {
                result = grayCondition;
                break;
            }
        }
        return result;
    }

    /**
     * Gray conditions cover only Version, Address and Region. Any other type, such as
     * VersionWeight, returns false, so no gray condition can match it.
     */
    private static boolean validateGrayStrategyType(StrategyRule.StrategyGrayCondition grayCondition, StrategyRouteType routeType) {
        if (routeType == StrategyRouteType.Version) {
            return StringUtils.isNotBlank(grayCondition.getVersionId());
        }
        if (routeType == StrategyRouteType.Address) {
            return StringUtils.isNotBlank(grayCondition.getAddressId());
        }
        if (routeType == StrategyRouteType.Region) {
            return StringUtils.isNotBlank(grayCondition.getRegionId());
        }
        return false;
    }

    /**
     * Expression gray pass. It is checked before the default pass, so a triggered expression
     * condition wins.
     */
    private static StrategyRule.StrategyGrayCondition getTriggeredExpressionStrategyGrayCondition(Set<StrategyRule.StrategyGrayCondition> grayConditions, StrategyRouteType routeType) {
        StrategyRule.StrategyGrayCondition result = null;
        for (StrategyRule.StrategyGrayCondition grayCondition : grayConditions) {
            // 如果策略触发对象为空
            if (!validateGrayStrategyType(grayCondition, routeType)) {
                continue;
            }
            // 如果表达式不为空且匹配表达式，则灰度策略
            if (StringUtils.isNotBlank(grayCondition.getExpression())
                    && SpringContext.get().getBeanFactory()
                    .getBean(StrategyCondition.class)
                    .isTriggered(grayCondition.getExpression())) {
                result = grayCondition;
                break;
            }
        }
        return result;
    }

    /**
     * Gets region route.
     *
     * @return the region route
     */
    public static String getRegionRoute() {
        // 获取区域蓝绿策略
        String regionRoute = getConditionBlueGreenRegionRoute();

        // 如果没有触发区域蓝绿策略
        if (StringUtils.isBlank(regionRoute)) {
            // 判断是否触发区域灰度策略
            regionRoute = getConditionGrayRegionRoute();
        }

        // 如果没有触发区域蓝绿和灰度策略
        if (StringUtils.isBlank(regionRoute)) {
            // Static region route, used only when both condition steps gave a blank value.
            regionRoute = StrategyRuleManager.getRegionRoute();
        }
        return regionRoute;
    }

    /**
     * Gets condition gray region route.
     *
     * @return the condition gray region route
     */
    private static String getConditionGrayRegionRoute() {
        // Region counterpart of the version gray step; the condition's regionId holds the weight
        // string.
        StrategyRule.StrategyGrayCondition grayCondition = getTriggeredGrayCondition(StrategyRouteType.Region);
        // 如果触发了灰度策略，则按权重获取路由
        if (grayCondition != null) {
            Map<String, Integer> weightMap = StrategyUtils.getWeightMap(grayCondition.getRegionId());
            if (MapUtils.isNotEmpty(weightMap)) {
                return getTriggeredStrategyGrayRoute(weightMap, StrategyRouteType.Region);
            }
        }
        return null;
    }

    /**
     * Gets condition blue green region route.
     *
     * @return the condition blue green region route
     */
    private static String getConditionBlueGreenRegionRoute() {
        // Uses the first triggered Region blue-green condition. If its regionId names no Region
        // route, this returns null and the gray step runs.
        StrategyRule.StrategyBlueGreenCondition blueGreenCondition = getTriggeredBlueGreenCondition(StrategyRouteType.Region);
        if (blueGreenCondition != null) {
            String regionId = blueGreenCondition.getRegionId();
            StrategyRule.StrategyRoute route = getTriggeredRoute(regionId, StrategyRouteType.Region);
            if (route != null) {
                return route.getValue();
            }
        }
        return null;
    }

    /**
     * Gets address route.
     *
     * @return the address route
     */
    public static String getAddressRoute() {
        // 获取地址蓝绿策略
        String address = getConditionBlueGreenAddressRoute();

        // Address follows the same order as version and region: blue-green, then gray, then
        // static.
        if (StringUtils.isBlank(address)) {
            address = getConditionGrayAddressRoute();
        }

        // 如果没有触发蓝绿和灰度策略
        if (StringUtils.isBlank(address)) {
            // Static address route; it may be blank or null, and it is returned unchanged.
            address = StrategyRuleManager.getAddressRoute();
        }
        return address;
    }

    /**
     * Address gray step; the weight string comes from the condition's addressId.
     */
    private static String getConditionGrayAddressRoute() {
        StrategyRule.StrategyGrayCondition grayCondition = getTriggeredGrayCondition(StrategyRouteType.Address);
        // 如果触发了灰度策略，则按权重获取路由
        if (grayCondition != null) {
            Map<String, Integer> weightMap = StrategyUtils.getWeightMap(grayCondition.getAddressId());
            if (MapUtils.isNotEmpty(weightMap)) {
                return getTriggeredStrategyGrayRoute(weightMap, StrategyRouteType.Address);
            }
        }
        return null;
    }

    /**
     * Resolves the blue-green address through the same id and type route lookup used for version
     * and region.
     */
    private static String getConditionBlueGreenAddressRoute() {
        StrategyRule.StrategyBlueGreenCondition blueGreenCondition = getTriggeredBlueGreenCondition(StrategyRouteType.Address);
        if (blueGreenCondition != null) {
            String addressId = blueGreenCondition.getAddressId();
            StrategyRule.StrategyRoute route = getTriggeredRoute(addressId, StrategyRouteType.Address);
            if (route != null) {
                return route.getValue();
            }
        }
        return null;
    }

    /**
     * Gets version weight.
     *
     * @return the version weight
     */
    public static String getVersionWeight() {
        // Weight routes have only a blue-green step and a static step, because gray conditions
        // never validate for weight types.
        String versionWeightRoute = getConditionBlueGreenVersionWeightRoute();
        if (StringUtils.isBlank(versionWeightRoute)) {
            versionWeightRoute = StrategyRuleManager.getVersionWeightRoute();
        }
        return versionWeightRoute;
    }

    /**
     * Gets region weight.
     *
     * @return the region weight
     */
    public static String getRegionWeight() {
        // Same two steps as the version weight: a blue-green RegionWeight condition, else the
        // manager's static region weight route.
        String regionWeightRoute = getConditionBlueGreenRegionWeightRoute();
        if (StringUtils.isBlank(regionWeightRoute)) {
            regionWeightRoute = StrategyRuleManager.getRegionWeightRoute();
        }
        return regionWeightRoute;
    }

    /**
     * Gets condition blue green version weight route.
     *
     * @return the condition blue green version weight route
     */
    private static String getConditionBlueGreenVersionWeightRoute() {
        // The returned string is the VersionWeight route's raw value; it is not parsed or picked
        // here.
        StrategyRule.StrategyBlueGreenCondition blueGreenCondition = getTriggeredBlueGreenCondition(StrategyRouteType.VersionWeight);
        if (blueGreenCondition != null) {
            String versionWeightId = blueGreenCondition.getVersionWeightId();
            StrategyRule.StrategyRoute route = getTriggeredRoute(versionWeightId, StrategyRouteType.VersionWeight);
            if (route != null) {
                return route.getValue();
            }
        }
        return null;
    }

    /**
     * Gets condition blue green region weight route.
     *
     * @return the condition blue green region weight route
     */
    private static String getConditionBlueGreenRegionWeightRoute() {
        // Uses the first triggered RegionWeight condition; if its regionWeightId names no
        // RegionWeight route, the static value is used.
        StrategyRule.StrategyBlueGreenCondition blueGreenCondition = getTriggeredBlueGreenCondition(StrategyRouteType.RegionWeight);
        if (blueGreenCondition != null) {
            String regionWeightId = blueGreenCondition.getRegionWeightId();
            StrategyRule.StrategyRoute route = getTriggeredRoute(regionWeightId, StrategyRouteType.RegionWeight);
            if (route != null) {
                return route.getValue();
            }
        }
        return null;
    }
}
