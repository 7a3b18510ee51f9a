package io.alrelin.metadata.indexer.core.utils

import io.circe.Decoder
import io.circe.parser.decode
import zio.{Task, ZIO}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

object HttpJson {
  private val client = HttpClient.newHttpClient()

  def get[A: Decoder](url: String): Task[A] =
    ZIO
      .fromCompletionStage(client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()))
      .filterOrElseWith(_.statusCode == 200)(response => ZIO.fail(new Exception(s"GET $url answered ${response.statusCode}")))
      .flatMap(response => ZIO.fromEither(decode[A](response.body)))
}
