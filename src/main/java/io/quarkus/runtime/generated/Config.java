/*
 * Fills the static root fields by reflection from a SmallRye configuration. init builds the
 * configuration twice: the first fill reads every root only so that value can record each declared
 * default into DEFAULTS, and the second build carries those defaults so the final fill sees them.
 * root turns a root class into its quarkus. prefix, and group instantiates a class and walks its
 * fields. value picks between nested group, map and plain item, and converter chooses how a plain
 * item's text becomes its field type.
 */
package io.quarkus.runtime.generated;

import io.quarkus.jackson.runtime.JacksonBuildTimeConfig;
import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.resteasy.runtime.ResteasyVertxConfig;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.TlsConfig;
import io.quarkus.runtime.annotations.ConfigGroup;
import io.quarkus.runtime.annotations.ConfigItem;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.quarkus.runtime.annotations.ConvertWith;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.HyphenateEnumConverter;
import io.quarkus.runtime.console.ConsoleRuntimeConfig;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogConfig;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.runtime.util.StringUtil;
import io.quarkus.smallrye.openapi.runtime.OpenApiRuntimeConfig;
import io.quarkus.swaggerui.runtime.SwaggerUiRuntimeConfig;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.smallrye.config.Converters;
import io.smallrye.config.SmallRyeConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.microprofile.config.spi.Converter;

/**
 * The config roots the start-up steps and their recorders read, each filled from the running
 * configuration under its real prefix, with the defaults its {@code @ConfigItem}s declare.
 */
public class Config {

    /**
     * Null until init has run; each fill replaces every one of them with a fresh instance.
     */
    public static ThreadPoolConfig ThreadPoolConfig;
    public static VertxConfiguration VertxConfiguration;
    public static HttpConfiguration HttpConfiguration_2;
    public static HttpBuildTimeConfig HttpBuildTimeConfig;
    public static LiveReloadConfig LiveReloadConfig_2;
    public static ShutdownConfig ShutdownConfig;
    public static TlsConfig TlsConfig;
    public static OidcConfig OidcConfig;
    public static JacksonBuildTimeConfig JacksonBuildTimeConfig;
    public static OpenApiRuntimeConfig OpenApiRuntimeConfig;
    public static SwaggerUiRuntimeConfig SwaggerUiRuntimeConfig;
    public static ResteasyVertxConfig ResteasyVertxConfig;
    public static LogConfig LogConfig;
    public static LogBuildTimeConfig LogBuildTimeConfig;
    public static ConsoleRuntimeConfig ConsoleRuntimeConfig;

    /** The defaults of every item read, as a production build gives them to the run-time configuration. */
    static final Map<String, String> DEFAULTS = new HashMap<>(Map.of("quarkus.http.host", "0.0.0.0"));

    /** Builds the run-time configuration with the items' defaults (the first fill only gathers them), fills the roots and returns it. */
    public static SmallRyeConfig init() {
        // The roots read here lack the defaults and are overwritten below; this pass only fills
        // DEFAULTS.
        fill(ConfigUtils.configBuilder(true, LaunchMode.NORMAL).build());
        // The same builder, now with the gathered defaults beneath whatever the sources set.
        SmallRyeConfig config = ConfigUtils.configBuilder(true, LaunchMode.NORMAL).withDefaultValues(DEFAULTS).build();
        fill(config);
        return config;
    }

    static void fill(SmallRyeConfig config) {
        ThreadPoolConfig = root(config, ThreadPoolConfig.class);
        VertxConfiguration = root(config, VertxConfiguration.class);
        HttpConfiguration_2 = root(config, HttpConfiguration.class);
        HttpBuildTimeConfig = root(config, HttpBuildTimeConfig.class);
        LiveReloadConfig_2 = root(config, LiveReloadConfig.class);
        ShutdownConfig = root(config, ShutdownConfig.class);
        TlsConfig = root(config, TlsConfig.class);
        OidcConfig = root(config, OidcConfig.class);
        JacksonBuildTimeConfig = root(config, JacksonBuildTimeConfig.class);
        OpenApiRuntimeConfig = root(config, OpenApiRuntimeConfig.class);
        SwaggerUiRuntimeConfig = root(config, SwaggerUiRuntimeConfig.class);
        ResteasyVertxConfig = root(config, ResteasyVertxConfig.class);
        LogConfig = root(config, LogConfig.class);
        LogBuildTimeConfig = root(config, LogBuildTimeConfig.class);
        ConsoleRuntimeConfig = root(config, ConsoleRuntimeConfig.class);
    }

    /** The root's prefix is its {@code @ConfigRoot} name, else its class name less the config suffix. */
    static <T> T root(SmallRyeConfig config, Class<T> type) {
        // The annotation is read without a null check, so every class passed in must carry
        // @ConfigRoot.
        String name = type.getAnnotation(ConfigRoot.class).name();
        if (name.equals(ConfigItem.HYPHENATED_ELEMENT_NAME)) {
            // SwaggerUiRuntimeConfig drops RuntimeConfig to give SwaggerUi, hyphenated to
            // swagger-ui, so its prefix is quarkus.swagger-ui; VertxConfiguration gives
            // quarkus.vertx.
            name = StringUtil.hyphenate(type.getSimpleName().replaceAll("(BuildTime|Runtime)?Config(uration)?$", ""));
        }
        return group(config, "quarkus." + name, type);
    }

    static <T> T group(SmallRyeConfig config, String prefix, Class<T> type) {
        try {
            // Needs a no-argument constructor, private or not.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T group = constructor.newInstance();
            Set<String> names = new HashSet<>();
            List<Field> parentMaps = new ArrayList<>();
            // Walks up to Object so inherited fields are filled too; static and final fields are
            // skipped.
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    ConfigItem item = field.getAnnotation(ConfigItem.class);
                    String name = name(field);
                    // A field named PARENT puts its items directly under this prefix instead of
                    // one level down.
                    boolean parent = name.equals(ConfigItem.PARENT);
                    // Maps under the parent's name are deferred until every sibling name is known.
                    if (parent && field.getType() == Map.class) {
                        parentMaps.add(field);
                        continue;
                    }
                    // Every name recorded here is kept out of the deferred parent maps.
                    names.add(name);
                    // For a parent group, the names of its own fields, inherited ones included,
                    // are claimed too, since they also sit straight under this prefix.
                    for (Class<?> g = field.getType(); parent && g != null && g != Object.class; g = g.getSuperclass()) {
                        for (Field member : g.getDeclaredFields()) {
                            names.add(name(member));
                        }
                    }
                    String key = parent ? prefix : prefix + "." + name;
                    // A field without @ConfigItem has no default.
                    String defaultValue = item == null ? ConfigItem.NO_DEFAULT : item.defaultValue();
                    field.set(group, value(config, key, field.getGenericType(), field, defaultValue, Set.of()));
                }
            }
            // a map that stands under its parent's own name takes every key its siblings don't claim
            for (Field field : parentMaps) {
                // For a map of groups at prefix quarkus.oidc with a sibling named token,
                // quarkus.oidc.token.issuer is skipped, while
                // quarkus.oidc.tenant-a.auth-server-url adds the entry tenant-a.
                field.set(group, value(config, prefix, field.getGenericType(), field, ConfigItem.NO_DEFAULT, names));
            }
            return group;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String name(Field field) {
        ConfigItem item = field.getAnnotation(ConfigItem.class);
        // Without @ConfigItem, or with its default name, the field name is hyphenated, so
        // rolesAllowed becomes roles-allowed; ELEMENT_NAME keeps the field name as written.
        String name = item == null ? ConfigItem.HYPHENATED_ELEMENT_NAME : item.name();
        if (name.equals(ConfigItem.HYPHENATED_ELEMENT_NAME)) {
            return StringUtil.hyphenate(field.getName());
        }
        return name.equals(ConfigItem.ELEMENT_NAME) ? field.getName() : name;
    }

    static Object value(SmallRyeConfig config, String key, Type type, Field field, String defaultValue,
            Set<String> claimed) throws ReflectiveOperationException {
        Class<?> raw = raw(type);
        // A group type recurses with the key as its prefix.
        if (raw.isAnnotationPresent(ConfigGroup.class)) {
            return group(config, key, raw);
        }
        if (raw == Map.class) {
            // The value type is the map's second type argument, so the field must be declared with
            // its type arguments.
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            // Leaf maps take keys that end one segment below, and group or map values take keys
            // that go deeper. Under a.b, a.b.x is an entry of a leaf map and a.b.x.y one of a
            // group map, each with key x.
            boolean leaf = !raw(valueType).isAnnotationPresent(ConfigGroup.class) && raw(valueType) != Map.class;
            Map<String, Object> map = new HashMap<>();
            for (String segment : children(config, key, leaf)) {
                // Claimed sibling names are skipped, and an empty map comes back when nothing
                // matches.
                if (!claimed.contains(segment)) {
                    // Quotes are removed from the map key only; the nested lookup keeps them, so
                    // quoted keys with dots still resolve.
                    map.put(segment.replace("\"", ""),
                            value(config, key + "." + segment, valueType, field, ConfigItem.NO_DEFAULT, Set.of()));
                }
            }
            return map;
        }
        // Defaults are recorded on every pass, which is how the first fill gathers them; map
        // entries and groups never record one.
        if (!defaultValue.equals(ConfigItem.NO_DEFAULT)) {
            DEFAULTS.put(key, defaultValue);
        }
        try {
            // The converter is built per field from its generic type, so Optional and collection
            // items convert their elements too.
            return config.getValue(key, converter(config, type, field));
        } catch (RuntimeException e) {
            // an absent item is left at its type's empty value; a set value that does not convert is an error
            if (config.getConfigValue(key).getValue() != null) {
                throw e;
            }
            // An absent boolean becomes false, other primitives the conversion of 0 (an int with
            // no value and no default comes out as 0), and object types null.
            return raw == boolean.class ? Boolean.FALSE : raw.isPrimitive() ? config.convert("0", raw) : null;
        }
    }

    /** The distinct next name segments below {@code key}: leaves end there, groups go deeper. */
    static Set<String> children(SmallRyeConfig config, String key, boolean leaf) {
        Set<String> segments = new TreeSet<>();
        for (String name : config.getPropertyNames()) {
            if (name.startsWith(key + ".")) {
                String rest = name.substring(key.length() + 1);
                // A quoted segment runs through its closing quote, otherwise to the next dot: for
                // rest "a.b".c the end is 5, giving the segment "a.b" with more to follow.
                int end = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf('.');
                // No dot, or a quote that never closes, makes the whole rest one segment.
                end = end <= 0 || end > rest.length() ? rest.length() : end;
                // Only names whose shape fits the map kind count: a leaf map wants the segment to
                // end the name, and any other map wants more after it.
                if (leaf == (end == rest.length())) {
                    segments.add(rest.substring(0, end));
                }
            }
        }
        return segments;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Converter<?> converter(SmallRyeConfig config, Type type, Field field) throws ReflectiveOperationException {
        Class<?> raw = raw(type);
        // Containers are checked first and recurse on their type argument with the same field, so
        // a @ConvertWith converter applies to the element.
        if (raw == Optional.class) {
            return Converters.newOptionalConverter(converter(config, argument(type), field));
        } else if (raw == OptionalInt.class) {
            return Converters.newOptionalIntConverter(config.requireConverter(Integer.class));
        } else if (raw == List.class || raw == Set.class) {
            // The collection converter splits the text into elements, collected into an ArrayList
            // for List and a HashSet for Set.
            return Converters.newCollectionConverter(converter(config, argument(type), field),
                    raw == List.class ? ArrayList::new : HashSet::new);
        } else if (field.isAnnotationPresent(ConvertWith.class)) {
            // The named converter class needs a no-argument constructor.
            return field.getAnnotation(ConvertWith.class).value().getDeclaredConstructor().newInstance();
        } else if (raw.isEnum()) {
            // Enum values are matched through their hyphenated names.
            return new HyphenateEnumConverter(raw);
        }
        // Anything else uses the converter SmallRye has for that class, and requireConverter fails
        // if there is none.
        return config.requireConverter(raw);
    }

    static Type argument(Type type) {
        // Expects a parameterized type and returns its first type argument, the element of
        // Optional, List or Set.
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    static Class<?> raw(Type type) {
        // Strips type arguments; any other Type is expected to be a plain Class.
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
    }
}
