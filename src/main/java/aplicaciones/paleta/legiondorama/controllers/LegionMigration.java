/*
 * Upgrades a stored Realm schema step by step to version 5. Each block applies its changes when
 * the file is older than its step, then raises oldVersion so the next block also runs. A file at
 * version 1 therefore passes through all four blocks, while a file at version 5 is left as is.
 * newVersion is not read.
 */
package aplicaciones.paleta.legiondorama.controllers;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class LegionMigration implements RealmMigration {

	@Override
	public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
		RealmSchema schema = realm.getSchema();

		// Fields added here get default values in existing rows: null for the String fields, and 0
		// or false for the primitive ones.
		if (oldVersion < 2) {
			RealmObjectSchema animeSchema = schema.get("Anime");

			animeSchema.addField("synopsis", String.class);
			animeSchema.addField("alternative_name", String.class);
			animeSchema.addField("japanese_name", String.class);
			animeSchema.addField("start_date", String.class);
			animeSchema.addField("end_date", String.class);
			animeSchema.addField("duration", String.class);
			animeSchema.addField("season", String.class);
			animeSchema.addField("episodes", int.class);
			animeSchema.addField("seens", String.class);
			animeSchema.addField("genres", String.class);
			animeSchema.addField("type", String.class);
			animeSchema.addField("status", String.class);
			animeSchema.addField("sequel", String.class);
			animeSchema.addField("prequel", String.class);
			animeSchema.addField("next_episode_date", long.class);
			animeSchema.addField("last_episode_date", long.class);
			animeSchema.addField("prequel_id", int.class);
			animeSchema.addField("sequel_id", int.class);
			animeSchema.addField("is_saved", boolean.class);
			animeSchema.addField("episode_list", String.class);

			oldVersion = 2;
		}

		if (oldVersion < 3) {
			RealmObjectSchema animeSchema = schema.get("Anime");

			animeSchema.addField("rating", float.class);

			oldVersion = 3;
		}

		if (oldVersion < 4){
			RealmObjectSchema episodeSeenSchema = schema.get("EpisodeSeen");
			episodeSeenSchema.addField("last_seen", long.class);
			// Removing the column drops any favorite values stored on existing EpisodeSeen rows.
			episodeSeenSchema.removeField("favorite");
			oldVersion = 4;
		}

		// The earlier blocks leave oldVersion at 4 for any start below 5, so an equality test is
		// enough. For example, 2 becomes 3, then 4, and then reaches this block.
		if (oldVersion == 4){
			RealmObjectSchema animeSchema = schema.get("Anime");
			animeSchema.addField("kind_content", int.class);
		}
	}
}
