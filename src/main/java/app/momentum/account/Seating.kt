/*
 * Parses room sizes from text and assigns students to seats across those rooms, trying to keep
 * classmates from sitting side by side. plan walks every seat in room order, row by row, and takes
 * students from per-class queues. It records each placed class in a grid keyed by room, row and
 * column, so the next seat can check its left neighbour. It then reports who got no seat and how
 * many adjacent pairs share a class.
 */
package app.momentum.account

/**
 * Builds a seating plan from rooms and students. Interleaves classes so neighbours
 * aren't same-class as much as the room allows.
 */
object Seating {

    data class Room(val name: String, val rows: Int, val cols: Int) {
        val seats get() = rows * cols
    }
    data class Student(val id: String, val name: String, val classId: String, val className: String)
    data class Seat(val room: String, val row: Int, val col: Int, val student: Student) {
        /**
         * Row 1, column 0 gives "B1".
         */
        val label get() = rowName(row) + (col + 1)
    }
    data class Plan(val seats: List<Seat>, val unseated: List<Student>, val sameClassNeighbours: Int)

    /** "Room 1 6x8, Hall A 4x6" -> rooms. Separators: commas/newlines. */
    fun parseRooms(text: String): List<Room> {
        /**
         * "Hall A 4x6" gives name "Hall A", 4 rows and 6 columns; a chunk that doesn't match is
         * dropped without error.
         */
        val re = Regex("""^\s*(.+?)\s+(\d{1,2})\s*[x×*]\s*(\d{1,2})\s*$""")
        return text.split(',', '\n').mapNotNull { chunk ->
            val m = re.matchEntire(chunk) ?: return@mapNotNull null
            val r = m.groupValues[2].toInt(); val c = m.groupValues[3].toInt()
            if (r !in 1..40 || c !in 1..40) null else Room(m.groupValues[1].trim().take(40), r, c)
        }
    }

    fun plan(rooms: List<Room>, students: List<Student>): Plan {
        // Round-robin across classes (largest class first), within-class alphabetical.
        val byClass = students.groupBy { it.classId }
            .map { (_, list) -> ArrayDeque(list.sortedBy { it.name.lowercase() }) }
            .sortedWith(compareByDescending<ArrayDeque<Student>> { it.size }.thenBy { it.first().className })
        val remaining = byClass
        val seats = mutableListOf<Seat>()
        // With a single class, only cells where row plus column is even are used, so no two
        // students sit side by side.
        val infant = remaining.size == 1
        val cells = rooms.flatMap { room -> (0 until room.rows).flatMap { r -> (0 until room.cols).map { c -> Triple(room, r, c) } } }
            .filter { (_, r, c) -> !infant || (r + c) % 2 == 0 }
        val grid = HashMap<Triple<String, Int, Int>, String>() // seat -> classId placed

        for ((i, cell) in cells.withIndex()) {
            val left = remaining.sumOf { it.size }
            if (left == 0) break
            val (room, r, c) = cell
            // Spare seats once this one is filled; for example, 10 cells, i = 7 and 3 students
            // left gives 0, so a same-class neighbour is then allowed.
            val seatsLeftAfter = cells.size - i - left
            // At column 0 the key has column -1, which is never set, so any class may take the
            // seat.
            val leftNeighbour = grid[Triple(room.name, r, c - 1)]
            val nonEmpty = remaining.filter { it.isNotEmpty() }
            // The class at index c modulo the class count goes first, so a column tends to hold
            // one class.
            val column = remaining[c % remaining.size].takeIf { it.isNotEmpty() }
            val priority = (listOfNotNull(column) + nonEmpty.sortedByDescending { it.size })
            // Avoid a same-class left neighbour; only when too few seats remain is that rule broken,
            // otherwise the seat is left empty.
            val pick = priority.firstOrNull { it.first().classId != leftNeighbour }
                ?: (if (seatsLeftAfter <= 0) nonEmpty.maxByOrNull { it.size } else null)
                ?: continue
            val s = pick.removeFirst()
            seats += Seat(room.name, r, c, s)
            grid[Triple(room.name, r, c)] = s.classId
        }
        // Students still queued when the cells ran out.
        val unseated = remaining.flatten()
        return Plan(seats, unseated, sameClassNeighbours(seats))
    }

    fun sameClassNeighbours(seats: List<Seat>): Int {
        val byCell = seats.associateBy { Triple(it.room, it.row, it.col) }
        // Counts only a same-class student directly to the right in the same room and row.
        return seats.count { s -> byCell[Triple(s.room, s.row, s.col + 1)]?.student?.classId == s.student.classId }
    }

    /**
     * 0 gives "A", 26 gives "AA" and 52 gives "BA".
     */
    fun rowName(index: Int): String =
        if (index < 26) ('A' + index).toString()
        else ((('A' + index / 26) - 1).toChar().toString() + ('A' + index % 26).toString())
}
