/*
 * Wraps CoreClient calls to the election endpoints. Each method validates ids with id() while
 * building the path and attaches the token from session(). Apart from list and switch, each method
 * turns the response's election object into an Election via one(). Ids are checked before the
 * token is read, so a bad id fails with IllegalArgumentException even when signed out.
 */
package app.momentum.account

import org.json.JSONObject

/**
 * Client for the demo elections endpoints under `/api/demo/elections`.
 * Every request carries the current session token; ids are checked locally
 * before they are put into a path.
 */
class ElectionsClient(private val api: CoreClient, private val token: () -> String?) {
    /**
     * The token lambda is read on every request; a null token means CoreError 401.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")
    private fun id(v: String): String {
        // Needs exactly 36 characters of lowercase hex or hyphens, in any arrangement, so
        // uppercase hex fails.
        require(v.matches(Regex("[0-9a-f-]{36}"))) { "Unexpected id." }
        return v
    }
    /**
     * getJSONObject throws if the response has no election object.
     */
    private fun one(o: JSONObject): Election = ElectionParse.election(o.getJSONObject("election"))

    suspend fun list(org: String): ElectionList =
        ElectionParse.list(api.get("/api/demo/elections?org=${id(org)}", session()))

    suspend fun switch(org: String, on: Boolean): Boolean =
        api.post("/api/demo/elections/settings?org=${id(org)}", JSONObject().put("enabled", on), session()).optBoolean("enabled")

    suspend fun create(org: String, post: String, classId: String?, description: String): Election {
        val path = "/api/demo/elections?org=${id(org)}"
        val body = JSONObject().put("post", post)
            .put("scope", if (classId == null) "university" else "class")
            .put("description", description)
        if (classId != null) body.put("classId", id(classId))
        return one(api.post(path, body, session()))
    }

    suspend fun get(e: String): Election =
        one(api.get("/api/demo/elections/${id(e)}", session()))

    suspend fun stand(e: String, statement: String): Election =
        one(api.post("/api/demo/elections/${id(e)}/stand", JSONObject().put("statement", statement), session()))

    suspend fun withdraw(e: String): Election =
        one(api.post("/api/demo/elections/${id(e)}/withdraw", JSONObject(), session()))

    suspend fun review(e: String, candidate: String, approve: Boolean): Election =
        one(api.post("/api/demo/elections/${id(e)}/candidates/${id(candidate)}/${if (approve) "approve" else "reject"}", JSONObject(), session()))

    /** Moves the election to one of the stages `voting`, `closed` or `cancelled`. */
    suspend fun stage(e: String, s: String): Election {
        val path = "/api/demo/elections/${id(e)}/stage"
        val body = JSONObject()
        // Any other stage fails here, after the id check and before any request.
        require(s in setOf("voting", "closed", "cancelled"))
        return one(api.post(path, body.put("stage", s), session()))
    }

    /** Casts a ballot for `candidate`, or for none when it is null. */
    suspend fun vote(e: String, candidate: String?): Election {
        val path = "/api/demo/elections/${id(e)}/vote"
        // A null candidate sends none true instead of a candidateId.
        val body = if (candidate == null) JSONObject().put("none", true) else JSONObject().put("candidateId", id(candidate))
        return one(api.post(path, body, session()))
    }
}
