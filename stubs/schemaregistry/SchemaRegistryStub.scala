// Stand-in for a schema registry (not served here): keeps the subjects registered with
// POST /subjects/<subject>/versions and lists them on GET /subjects. Run: SchemaRegistryStub <port>.
package schemaregistry

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentSkipListSet
import scala.jdk.CollectionConverters.*

object SchemaRegistryStub {
  def start(port: Int): HttpServer = {
    val subjects = new ConcurrentSkipListSet[String]()
    val server   = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/subjects", exchange => {
      val path = exchange.getRequestURI.getPath.split('/').toList.drop(2)
      val (status, body) = (exchange.getRequestMethod, path) match {
        case ("GET", Nil)                           => 200 -> subjects.asScala.map(s => s"\"$s\"").mkString("[", ",", "]")
        // The request body is ignored and the reply is an empty object, unlike a schema registry,
        // which reads the posted schema and answers with its id.
        case ("POST", subject :: "versions" :: Nil) => subjects.add(subject); 200 -> "{}"
        case _                                      => 404 -> "{}"
      }
      val bytes = body.getBytes
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = start(args.headOption.fold(8081)(_.toInt))
}
