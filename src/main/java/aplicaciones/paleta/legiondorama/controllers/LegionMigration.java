package aplicaciones.paleta.legiondorama.controllers;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class LegionMigration implements RealmMigration {

	@Override
	public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
		RealmSchema schema = realm.getSchema();

		// Fields are added by their stored names, the same names used in LibraryManager queries.
		if (oldVersion < 2) {
			RealmObjectSchema personSchema = schema.get("Anime");

			personSchema.addField("synopsis", String.class);
			personSchema.addField("alternative_name", String.class);
			personSchema.addField("japanese_name", String.class);
			personSchema.addField("start_date", String.class);
			personSchema.addField("end_date", String.class);
			personSchema.addField("duration", String.class);
			personSchema.addField("season", String.class);
			personSchema.addField("episodes", int.class);
			personSchema.addField("seens", String.class);
			personSchema.addField("genres", String.class);
			personSchema.addField("type", String.class);
			personSchema.addField("status", String.class);
			personSchema.addField("sequel", String.class);
			personSchema.addField("prequel", String.class);
			personSchema.addField("next_episode_date", long.class);
			personSchema.addField("last_episode_date", long.class);
			personSchema.addField("prequel_id", int.class);
			personSchema.addField("sequel_id", int.class);
			personSchema.addField("is_saved", boolean.class);
			personSchema.addField("episode_list", String.class);

			oldVersion = 2;
		}

		if (oldVersion < 3) {
			RealmObjectSchema personSchema = schema.get("Anime");

			personSchema.addField("rating", float.class);

			oldVersion = 3;
		}

		if (oldVersion < 4){
			RealmObjectSchema personSchema = schema.get("EpisodeSeen");
			personSchema.addField("last_seen", long.class);
			// Dropping favorite discards any values it held.
			personSchema.removeField("favorite");
			oldVersion = 4;
		}

		// Reached from any older version because the steps above leave oldVersion at 4. A further
		// step must follow this one and raise the version in AppController.
		if (oldVersion == 4){
			RealmObjectSchema personSchema = schema.get("Anime");
			personSchema.addField("kind_content", int.class);
		}
	}
}
