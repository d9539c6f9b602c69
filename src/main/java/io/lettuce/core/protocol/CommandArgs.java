/*
 * Turns a command's argument list into trace text: argsToSqlString repeats the command name before
 * each key argument, and argsToParamString joins the value arguments, each capped in length. Each
 * argument is encoded with its own codec and decoded by StringCodec to get readable text. The
 * nested argument classes declare the key, value and codec fields these methods read.
 */
package io.lettuce.core.protocol;

import io.lettuce.core.LettuceStrings;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class CommandArgs<K, V> {

	final List<SingularArgument> singularArguments = new ArrayList<SingularArgument>(10);

	public String toCommandString() {

		return LettuceStrings.collectionToDelimitedString(singularArguments, " ", "", "");
	}

	/**
	 * Returns the live list, not a copy, which the tracers pass straight into the methods below.
	 */
	public List<SingularArgument> getWeaveSingularArguments() {
		return singularArguments;
	}

	@Weaving
	abstract static class SingularArgument {

	}

	@Weaving
	static class KeyArgument<K, V> extends SingularArgument {
		K key;
		RedisCodec<K, V> codec;
	}

	@Weaving
	static class ValueArgument<K, V> extends SingularArgument {
		V val;
		RedisCodec<K, V> codec;
	}

	public String argsToParamString(Collection<?> coll, String delim) {
		if (coll == null || coll.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		Iterator<?> it = coll.iterator();
		while (it.hasNext()) {
			Object n = it.next();
			if (n instanceof ValueArgument) {
				ValueArgument valueArg = (ValueArgument) n;
				String value = new StringCodec().decodeValue(valueArg.codec.encodeValue(valueArg.val));
				if (value != null && value.length() > 0) {
					int paramLen = Math.min(value.length(), WeaveConf.trace_redis_param_length);
					// Every value is capped at trace_redis_param_length, and a value in quotes is
					// unwrapped, so "\"abc\"" with limit 80 becomes abc.
					if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
						// A longer quoted value keeps paramLen-2 characters, so 100 characters
						// with limit 80 keeps 78; Math.max keeps the end index from going below
						// the start.
						value = value.substring(1, Math.max(1, paramLen - 1));
					} else {
						value = value.substring(0, paramLen);
					}

					sb.append(value);
				}
			}
			// The delimiter follows every element but the last, even ones that aren't values, so a
			// key followed by the value "x" gives " x".
			if (it.hasNext()) {
				sb.append(delim);
			}
		}

		return sb.toString();
	}

	/**
	 * Each key becomes "<sql> <key>", so DEL k1 k2 gives "DEL k1 DEL k2". Without keys, and for a
	 * null or empty list, it returns the command name alone.
	 */
	public String argsToSqlString(Collection<?> coll, String delim, String sql) {
		if (coll == null || coll.isEmpty()) {
			return sql;
		}

		StringBuilder sb = new StringBuilder();
		boolean keyed = false;
		Iterator<?> it = coll.iterator();
		while (it.hasNext()) {
			Object n = it.next();
			if (n instanceof KeyArgument) {
				KeyArgument keyArg = (KeyArgument) n;
				String key = new StringCodec().decodeValue(keyArg.codec.encodeKey(keyArg.key));

				sb.append(sql);
				sb.append(" ").append(key);
				keyed = true;
			}
			// The same rule applies here, so SET k v gives "SET k " with a trailing space.
			if (it.hasNext()) {
				sb.append(delim);
			}
		}

		return keyed ? sb.toString() : sql;
	}
}
