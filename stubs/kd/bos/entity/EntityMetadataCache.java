// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * @Description 实体元数据：共用一张表的实体见 entity-tables.properties，未列出的实体自成一表
 **/
public class EntityMetadataCache {

	private static final Properties TABLES = new Properties();

	static {
		try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-tables.properties")) {
			TABLES.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static MainEntityType getDataEntityType(String entity) {
		return new MainEntityType(TABLES.getProperty(entity, entity));
	}
}
