package json.check

import org.json.JSONObject

/**
 * JSON validator. Checks if a string has valid JSON format
 */

abstract class JsonValidator {

    companion object {
        fun isValidJson(jsonString: String): Boolean {
            if (jsonString.isEmpty()) return false
            try {
                JSONObject(jsonString)
            } catch (e: Exception) {
                return false
            }
            return true
        }
    }
}
