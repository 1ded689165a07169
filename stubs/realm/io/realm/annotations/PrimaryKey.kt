// Stand-in for Realm, written for this project: Realm's native core does not load on a desktop JVM.
package io.realm.annotations

/**
 * Marks the field whose value keys the stored objects of a class; it sits on the backing field so
 * the store finds it by reflection at run time.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
